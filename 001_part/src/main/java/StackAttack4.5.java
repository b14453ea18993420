import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

public class StackAttack4 extends MIDlet implements CommandListener, ItemCommandListener{
	public GameCanvas canvas;
	
	/**
	 * Null until loaded, and every method dereferences it. Slot [0] is the type, [1] and [2] are
	 * grid indexes, and [3] and [4] are offsets.
	 */
	int[][] entities2=(int[][]) null;
	/**
	 * Holds entity indexes or -1. The first index runs to gridWidth-1 and the second to
	 * colCount-1.
	 */
	int[][] grid;
	int gridWidth=0;
	int colCount=0;
	
	/**
	 * One row per player, 0 and 1.
	 */
	int[][] levelResults=new int[2][20];

	/**
	 * Sideways step: dir 1 raises [1] and dir 3 lowers it. The checks at 0 and gridWidth-1 keep
	 * the neighbor lookups in range. A move sets state 3 or 2 (9 or 8 when pushing), and only
	 * player 0 sends an event code.
	 */
	private void tryMoveSprite(int player,int dir) {
		int[][] entities2=this.entities2;
		int targetIndex;
		
		targetIndex=levelResults[player][0];
		levelResults[player][15]=dir;

		if(dir==1)
		{
			if(entities2[targetIndex][1]==(gridWidth-1))
				return;
		}
		else if(entities2[targetIndex][1]==0)
			return;
		
		int[] surroundings = getNeighbors(entities2[targetIndex][1],entities2[targetIndex][2],dir,2,true);
		
		filterByDirection(surroundings,2);
		removeOwnIndex(surroundings);
		
		switch(countOccupied(surroundings))
		{
			case 0:
					moveSprite(targetIndex, dir);
					
					levelResults[player][11]=0;
					levelResults[player][12]=0;
					levelResults[player][13]=0;
					levelResults[player][14]=0;
					
					if(dir==1)
					{
						levelResults[player][9]=levelResults[player][10];
						levelResults[player][10]=3;
						if(player==0)
							sendEventCode(3);
						setAnimation(player,3,dir,true);
						break;
					}
					levelResults[player][9]=levelResults[player][10];
					levelResults[player][10]=2;
					if(player==0)
						sendEventCode(2);
					setAnimation(player,2,dir,true);
				break;
				
			case 1:
			{
				int index=pickNthValid(surroundings,1);
				int type=entities2[index][0];
				
				// This condition reduces to types 8 through 18.
				if((type>=18 && type<=18 || type>=8 && type<=18) && tryPushChainAt(player,index))
				{
					moveSprite(targetIndex, dir);
					
					levelResults[player][11]=0;
					levelResults[player][12]=0;
					levelResults[player][13]=0;
					levelResults[player][14]=0;
					
					if(dir==1)
					{
						levelResults[player][9]=levelResults[player][10];
						levelResults[player][10]=3;
						if(player==0)
							sendEventCode(3);
						setAnimation(player,3,dir,true);
						break;
					}
					levelResults[player][9]=levelResults[player][10];
					levelResults[player][10]=2;
					if(player==0)
						sendEventCode(2);
					setAnimation(player,2,dir,true);
					break;
				}
				
				//Make sure it's not on the edges
				if(type>=4 && type<=17 && (dir!=3 || entities2[index][1]>0) && (dir!=1 || entities2[index][1]<(gridWidth-1))
						&& entities2[index][4]>=0)
				{
					int[] surroundings2 = getNeighbors(entities2[index][1],entities2[index][2],dir,1,true);
					filterByDirection(surroundings2,1);
					int amt2=countOccupied(surroundings2);
					if(amt2==0)
					{
						// The pushed block moves before the player. moveSprite copies an entry
						// into the destination cell and clears the source, so moving the player
						// first would overwrite the block's grid entry.
						moveSprite(index, dir);
						moveSprite(targetIndex, dir);
						
						levelResults[player][11]=0;
						levelResults[player][12]=0;
						levelResults[player][13]=0;
						levelResults[player][14]=0;
						
						if(dir==1)
						{
							levelResults[player][9]=levelResults[player][10];
							levelResults[player][10]=9;
							if(player==0)
								sendEventCode(9);
							setAnimation(player,9,dir,true);
							break;
						}
						levelResults[player][9]=levelResults[player][10];
						levelResults[player][10]=8;
						if(player==0)
							sendEventCode(8);
						setAnimation(player,8,dir,true);
						break;
					}
					// A second block behind the first is pushed only when [1] is 1, or when [4] is
					// 17 with [5]>0.
					if(amt2==1 && (levelResults[player][1]==1 || levelResults[player][4]==17 && levelResults[player][5]>0))
					{
						int newIndex = pickNthValid(surroundings2,1);
						// A type 1 entity, a type outside 4-17, or a second block at the edge ends
						// the attempt with nothing moved.
						if(entities2[newIndex][0]==1 || dir==3 && entities2[newIndex][1]<=0 || dir==1 && entities2[newIndex][1]>=(gridWidth-1)
								|| entities2[newIndex][0]<4 || entities2[newIndex][0]>17)
						{
							break;
						}
						int[] surroundings3 = getNeighbors(entities2[newIndex][1],entities2[newIndex][2],dir,1,true);
						filterByDirection(surroundings3,1);
						if(countOccupied(surroundings3)==0)
						{
							// Front-most entity first, for the same reason as the single push:
							// each destination cell must be emptied before the next entity moves
							// into it.
							moveSprite(newIndex, dir);
							moveSprite(index, dir);
							moveSprite(targetIndex, dir);
							
							levelResults[player][11]=0;
							levelResults[player][12]=0;
							levelResults[player][13]=0;
							levelResults[player][14]=0;
							
							if(dir==1)
							{
								levelResults[player][9]=levelResults[player][10];
								levelResults[player][10]=9;
								if(player==0)
									sendEventCode(9);
								setAnimation(player,9,dir,true);
								break;
							}
							levelResults[player][9]=levelResults[player][10];
							levelResults[player][10]=8;
							if(player==0)
								sendEventCode(8);
							setAnimation(player,8,dir,true);
						}
					}
				}
				break;
			}
				
			case 2:
			{
					int index=pickNthValid(surroundings,1);
					// Two blockers need the same [1]/[4]/[5] condition as a double push, and each
					// must have a free cell beyond it.
					if(dir==3 && entities2[index][1]<=0 || dir==1 && entities2[index][1]>=(gridWidth-1)
							|| levelResults[player][1]!=1 && (levelResults[player][4]!=17 || levelResults[player][5]<=0))
					{
						break;
					}
					int index1=index;
					int index2=pickNthValid(surroundings,2);
					if(entities2[index1][0]>=4 && entities2[index1][0]<=17 && entities2[index2][0]>=4 && entities2[index2][0]<=17)
					{
						int[] surroundings2 = getNeighbors(entities2[index1][1],entities2[index1][2],dir,1,true);
						filterByDirection(surroundings2,1);
						int[] surroundings3 = getNeighbors(entities2[index2][1],entities2[index2][2],dir,1,true);
						filterByDirection(surroundings3,1);
						
						boolean result=countOccupied(surroundings2)==0;
						boolean result2=countOccupied(surroundings3)==0;
						
						if(result && result2)
						{
							// The player moves last, so the cells it enters have already been
							// emptied by the two blocks.
							moveSprite(index1, dir);
							moveSprite(index2, dir);
							moveSprite(targetIndex, dir);
							
							levelResults[player][11]=0;
							levelResults[player][12]=0;
							levelResults[player][13]=0;
							levelResults[player][14]=0;
							
							if(dir==1)
							{
								levelResults[player][9]=levelResults[player][10];
								levelResults[player][10]=9;
								if(player==0)
									sendEventCode(9);
								setAnimation(player,9,dir,true);
								break;
							}
							levelResults[player][9]=levelResults[player][10];
							levelResults[player][10]=8;
							if(player==0)
								sendEventCode(8);
							setAnimation(player,8,dir,true);
						}
					}
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Scans indexes [1]-1..[1]+1 and [2]-2..[2]-1, clamped to the grid. An entity at (3,5) scans
	 * rows 2..4 and columns 3..4. Nothing is scanned when [2] is 0. interact is called for each
	 * entity in range, and the returned flag is the one from the last entity checked.
	 */
	private boolean resolveCollisions(int index) {
		int[][] entities2=this.entities2;
		boolean collided=false;
		int[] ent1=entities2[index];
		
		if(ent1[2]!=0)
		{
			int y1=ent1[1]-1;
			int y2=y1+2;
			
			if(y1<0)
				y1=0;
			if(y2>=gridWidth)
				y2=gridWidth-1;
			
			int x11=ent1[2]-1;
			int x22=x11-1;
		
			if(x22<0)
				x22=0;
			if(x11>=colCount)
				x11=colCount-1;
			
			int[][] grid=this.grid;
			for(int row=y1;row<=y2;row++)
				for(int col=x22;col<=x11;col++)
				{
					int other = grid[row][col];
					
					if(other != -1 && other != index)
					{
						int[] ent2 = entities2[other];
						
						// An entity at a higher [1] with [3]<=0, or at a lower [1] with [3]>=0,
						// ends the scan of the rest of this row only. The outer loop then goes on
						// to the next row.
						if(ent1[1]<row && ent2[3]<=0 || ent1[1]>row && ent2[3]>=0)
							break;
						
						int x1=ent1[2]*8;
						int x2=ent2[2]*8;
						// Both sides subtract 8, so this equals |8*(col difference) - ([4]
						// difference)|. For example, cols 5 and 4 with offsets 0 and 0 give 8.
						// That is a hit for ordinary entities, and type 1 reaches out to 16.
						int distance=x1-(8+ent1[4])-(x2-(8+ent2[4]));
						if(distance<0)
							distance*=-1;
						
						if(ent2[0]==1)
							collided= distance<=16;
						else
							collided= distance<=8;
						if(collided)
							interact(index,other);
					}
				}
		}
		
		return collided;
	}
			
	/**
	 * Returns false for -1. It also returns false when getCandidates finds nothing, and in that
	 * case the entity steps by dir 2, lowering [2]. [2]==0 returns true without moving. For type
	 * 1, every found entity goes to interact, and the result is that of the last call.
	 */
	private boolean tryPushChain(int index) {
		int[][] entities2=this.entities2;
		boolean result=false;
		int x=0;
		if(index!=-1)
		{
			if(entities2[index][2]!=0)
			{
					int surroundings[]=getCandidates(entities2[index][1],entities2[index][2]);
					// Type 1 ignores player 0's own entity among its candidates.
					if(entities2[index][0]==1)
						removeOwnIndex(surroundings);
					
					int amt=countOccupied(surroundings);
					if(amt==0)
					{
						moveSprite(index, 2);
						result=false;
					}
					else
					{
						result=true;
						if(entities2[index][0]==1)
						{
							for(;x<amt;x++)
							{
								result=interact(index,pickNthValid(surroundings,x+1));
							}
						}
					}
			}
			else
				result=true;
		}
		
		return result;
	}
	
	/**
	 * Moves an entity one cell and shifts the matching offset by 8. Dir 0 and 2 change [2], dir 1
	 * and 3 change [1], and dir 4 and 5 lower or raise [1] while raising [2]. For example, an
	 * entity at (3,2) with [4]=0 moved by dir 0 ends up in grid[3][3] with [4]=8, and grid[3][2]
	 * becomes -1. There are no bounds checks, so callers test the edges first. [9] is set to 1
	 * even for an unknown dir.
	 */
	private void moveSprite(int index,int dir){
		int[][] entities2=this.entities2;
		int[][] grid=this.grid;
		
		entities2[index][9]=1;
		
		// each case moves the grid cell and the pixel offsets together
		switch(dir)
		{
		case 0:
			grid[entities2[index][1]][entities2[index][2]+1]=grid[entities2[index][1]][entities2[index][2]];
			grid[entities2[index][1]][entities2[index][2]]=-1;
			entities2[index][2]++;
			entities2[index][4]=8+entities2[index][4];
			break;
		case 1:
			grid[entities2[index][1]+1][entities2[index][2]]=grid[entities2[index][1]][entities2[index][2]];
			grid[entities2[index][1]][entities2[index][2]]=-1;
			entities2[index][1]++;
			entities2[index][3]=8+entities2[index][3];
			break;
		case 2:
			grid[entities2[index][1]][entities2[index][2]-1]=grid[entities2[index][1]][entities2[index][2]];
			grid[entities2[index][1]][entities2[index][2]]=-1;
			entities2[index][2]--;
			entities2[index][4]=-8+entities2[index][4];
			break;
		case 3:
			grid[entities2[index][1]-1][entities2[index][2]]=grid[entities2[index][1]][entities2[index][2]];
			grid[entities2[index][1]][entities2[index][2]]=-1;
			entities2[index][1]--;
			entities2[index][3]=-8+entities2[index][3];
			break;
		case 4:
			grid[entities2[index][1]-1][entities2[index][2]+1]=grid[entities2[index][1]][entities2[index][2]];
			grid[entities2[index][1]][entities2[index][2]]=-1;
			entities2[index][1]--;
			entities2[index][2]++;
			entities2[index][3]=-8+entities2[index][3];
			entities2[index][4]=8+entities2[index][4];
			break;
		case 5:
			grid[entities2[index][1]+1][entities2[index][2]+1]=grid[entities2[index][1]][entities2[index][2]];
			grid[entities2[index][1]][entities2[index][2]]=-1;
			entities2[index][1]++;
			entities2[index][2]++;
			entities2[index][3]=8+entities2[index][3];
			entities2[index][4]=8+entities2[index][4];
			break;
		default:
			break;
		}
	}
		
	/**
	 * Ignored while [10] or [11] is 1. In levelResults[id], slot 0 is the entity index, 9 the
	 * previous and 10 the current state, and 15 the last sideways direction. Slots 11-14 are
	 * cleared on every successful move.
	 */
	private void updatePlayerState(int id,int input)
	{
		int[][] entities2=this.entities2;
		int[][] levelResults=this.levelResults;
		if(levelResults[id][10]!=1 && levelResults[id][11]!=1)
		{
			int targetIndex=levelResults[id][0];
			
			switch(input)
			{
			case 0:
				if(tryPushChain(targetIndex))
				{
					// [2] is capped at 5, so [2] is at most 4 here and the reads below reach
					// [2]+2, at most 6.
					if(entities2[targetIndex][2]>=5)
						return;
					int items=grid[this.entities2[levelResults[id][0]][1]][this.entities2[levelResults[id][0]][2]+1];
					// Types 4-18 at [2]+1 stop the move: the type is saved in [7] and replaced by
					// 19.
					if(items!=-1 && this.entities2[items][0]>=4 && this.entities2[items][0]<=18)
					{
						this.entities2[items][7]=this.entities2[items][0];
						this.entities2[items][0]=19;
						return;
					}
					items=grid[this.entities2[levelResults[id][0]][1]][this.entities2[levelResults[id][0]][2]+2];
					if(items!=-1 && this.entities2[items][0]==2)
						return;
					moveSprite(targetIndex, input);
					
					this.levelResults[id][11]=0;
					this.levelResults[id][12]=0;
					this.levelResults[id][13]=0;
					this.levelResults[id][14]=0;
					
					if(this.entities2[this.levelResults[id][0]][2]>5)
						return;
					// If the [1]==2 or ([4]==16 and [5]>0) condition fails, or [2] has reached 5,
					// only state 4 is set. Otherwise [11] is also set to 4.
					if(this.levelResults[id][1]!=2 && (this.levelResults[id][4]!=16 || this.levelResults[id][5]<=0)
							|| this.entities2[this.levelResults[id][0]][2]>=5)
					{
						this.levelResults[id][9]=this.levelResults[id][10];
						this.levelResults[id][10]=4;
						if(id==0)
							sendEventCode(4);
						setAnimation(id,4,levelResults[id][15],true);
						break;
					}
					this.levelResults[id][9]=this.levelResults[id][10];
					this.levelResults[id][10]=4;
					this.levelResults[id][11]=4;
					if(id==0)
						sendEventCode(4);
					setAnimation(id,4,levelResults[id][15],true);
					break;
				}
				// tryPushChain returned false, so state 1 is entered instead of moving.
				this.levelResults[id][9]=this.levelResults[id][10];
				this.levelResults[id][10]=1;
				if(id==0)
					sendEventCode(1);
				setAnimation(id,1,levelResults[id][15],true);
				break;
				
			case 1:
			case 3:
				// Sideways input is ignored while the previous state is 1.
				if(levelResults[id][9]!=1)
				{
					tryMoveSprite(id, input);
				}
				break;
				
			case 2:
				// This only changes state; the entity is not moved.
				if(countOccupied(getCandidates(entities2[targetIndex][1],entities2[targetIndex][2]))==0)
				{
					this.levelResults[id][11]=0;
					this.levelResults[id][12]=0;
					this.levelResults[id][13]=0;
					this.levelResults[id][14]=0;
					
					this.levelResults[id][9]=this.levelResults[id][10];
					this.levelResults[id][10]=1;
					if(id==0)
						sendEventCode(1);
					setAnimation(id,1,levelResults[id][15],true);
				}
				break;
				
			case 4:
			case 5:
				if(tryPushChain(targetIndex))
				{
					if(levelResults[id][9]!=1)
					{
						tryAdvance(id, input);
					}
					break;
				}
				this.levelResults[id][9]=this.levelResults[id][10];
				this.levelResults[id][10]=1;
				if(id==0)
					sendEventCode(1);
				setAnimation(id,1,levelResults[id][15],true);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Fills 8 slots with -1 for empty. Slots 0-3 come from neighbor(false,...) and slots 4-7 from
	 * neighbor(true,...), at across-1, across, across+1 and across+2. The last pair is filled only
	 * when down>=2. across-1 is skipped at 0 so no negative index is passed.
	 */
	private int[] getNeighbors(int downOne,int across,int dir,int down,boolean useCurrent) {
		int pos;
		
		int[] result = new int[8];
		
		for(pos=0;pos<result.length;pos++)
			result[pos]=-1;
		
		result[0]= -1;
		if(across>0)
			result[0]= neighbor(false,downOne,across-1,dir);
		result[4]= -1;
		if(across>0)
			result[4] = neighbor(true,downOne,across-1,dir);
		
		result[1] = neighbor(false,downOne,across,dir);
		result[5] = neighbor(true,downOne,across,dir);
		
		result[2] = neighbor(false,downOne,across+1,dir);
		result[6] = neighbor(true,downOne,across+1,dir);
		
		if(down>=2)
			result[3] = neighbor(false,downOne,across+2,dir);
		if(down>=2)
			result[7] = neighbor(true,downOne,across+2,dir);
		
		// drop the first player's own entity unless it is wanted
		if(!useCurrent)
			for(pos=0;pos<result.length;pos++)
			{
				if(result[pos]!=-1)
					if(result[pos]==levelResults[0][0])
						result[pos]=-1;
			}
		
		return result;
	}

	/**
	 * Returns the choice-th entry (counting from 1) that is not -1, or -1 if there are fewer.
	 * {-1,7,-1,4} with choice 2 gives 4.
	 */
	private int pickNthValid(int[] surroundings,int choice) {
	     int index = -1;
	     
	      int i=0;
	      int total=0;
	      for (i=0;i<surroundings.length;i++){
	         if (surroundings[i]!=-1){
	        	 	total++;
	        	 	if(total==choice)
	        	 		index = surroundings[i];
	         }
	      }
	      
		return index;
	}

	/**
	 * Only slots 0-2 are used, and all stay -1 when x2 is 0. Slot 0 is the dir-2 neighbor at x2.
	 * Slots 1 and 2 are the dir-3 and dir-1 neighbors at x2-1, kept only when their [3] is
	 * negative or positive respectively. The z1 checks keep those lookups inside 0..gridWidth-1.
	 */
	private int[] getCandidates(int z1, int x2) {
		int[][] entities2=this.entities2;
		int y1left,y2right,y1;
		
		int poss[]={-1,-1,-1,-1,-1,-1};
		
		if(x2>0)
		{
			y1left=-1;
			y2right=-1;
			
			y1=neighbor(false,z1,x2,2);
			
			if(z1>0)
			{
				y1left=neighbor(false,z1,x2-1,3);
				if(y1left!=-1)
					if(entities2[y1left][3]>=0)
						y1left=-1;
			}
			if(z1<(gridWidth-1))
			{
				y2right=neighbor(false,z1,x2-1,1);
				if(y2right!=-1)
					if(entities2[y2right][3]<=0)
						y2right=-1;
			}
			
			poss[0]=y1;
			poss[1]=y1left;
			poss[2]=y2right;
			poss[3]=-1;
			poss[4]=-1;
			poss[5]=-1;
		}
		
		return poss;
	}

	/**
	 * Dir 5 pairs with facing 1, and any other dir is handled as the facing-3 side. A free path
	 * moves diagonally while [2]<=5. A blocker turns the move into a dir 0 step with state 4, with
	 * [11] (and sometimes [12]) set to 3 or 2 by side.
	 */
	private void tryAdvance(int id, int dir) {
		int[] surroundings;
		int thePlayer=levelResults[id][0];
		int targetIndex;
		
		// A type 2 entity at [2]+2 in the player's row cancels the advance.
		targetIndex=grid[entities2[thePlayer][1]][entities2[thePlayer][2]+2];
		if(targetIndex!=-1 && entities2[targetIndex][0]==2)
			return;
		
		if(dir==5)
		{
			levelResults[id][15]=1;
			if(entities2[thePlayer][1]==(gridWidth-1))
				return;
			surroundings = getNeighbors(entities2[thePlayer][1],entities2[thePlayer][2],1,2,false);
		}
		else
		{
			levelResults[id][15]=3;
			if(entities2[thePlayer][1]==0)
				return;
			surroundings = getNeighbors(entities2[thePlayer][1],entities2[thePlayer][2],3,2,false);
		}
		
		if(surroundings[0]!=-1)
		{
			if(entities2[surroundings[0]][0]==2)
			{
				surroundings[0]=-1;
			}
			else if(entities2[surroundings[0]][4]>=0)
				surroundings[0]=-1;
		}
		
		int amt=countOccupied(surroundings);
		
		if(amt==0)
		{
			if(entities2[levelResults[id][0]][2]<=5)
			{
				moveSprite(thePlayer, dir);
				levelResults[id][11]=0;
				levelResults[id][12]=0;
				levelResults[id][13]=0;
				levelResults[id][14]=0;
				
				if(dir==5)
				{
					levelResults[id][9]=levelResults[id][10];
					levelResults[id][10]=6;
					if(id==0)
						sendEventCode(6);
					setAnimation(id,6,dir,true);
				}
				else
				{
					levelResults[id][9]=levelResults[id][10];
					levelResults[id][10]=5;
					if(id==0)
						sendEventCode(5);
					setAnimation(id,5,dir,true);
				}
				levelResults[id][16]=0;
			}
		}
		else if(amt==1)
		{
			if(surroundings[1]!=-1)
			{
				if(entities2[levelResults[id][0]][2]<=5)
				{
					moveSprite(thePlayer, 0);
					levelResults[id][11]=0;
					levelResults[id][12]=0;
					levelResults[id][13]=0;
					levelResults[id][14]=0;
					
					if(dir==5)
					{
						levelResults[id][9]=levelResults[id][10];
						levelResults[id][10]=4;
						levelResults[id][11]=3;
						if(id==0)
							sendEventCode(4);
						setAnimation(id,4,1,true);
					}
					else
					{
						levelResults[id][9]=levelResults[id][10];
						levelResults[id][10]=4;
						levelResults[id][11]=2;
						if(id==0)
							sendEventCode(4);
						setAnimation(id,4,3,true);
					}
				}
			}
			else if(levelResults[id][1]!=2 && (levelResults[id][4]!=16 || levelResults[id][5]<=0))
			{
				moveSprite(thePlayer, 0);
				levelResults[id][11]=0;
				levelResults[id][12]=0;
				levelResults[id][13]=0;
				levelResults[id][14]=0;
				
				if(dir==5)
				{
					levelResults[id][9]=levelResults[id][10];
					levelResults[id][10]=4;
					levelResults[id][11]=3;
					if(id==0)
						sendEventCode(4);
					setAnimation(id,4,1,true);
				}
				else
				{
					levelResults[id][9]=levelResults[id][10];
					levelResults[id][10]=4;
					levelResults[id][11]=2;
					if(id==0)
						sendEventCode(4);
					setAnimation(id,4,3,true);
				}
			}
			else if(entities2[levelResults[id][0]][2]<5)
			{
				moveSprite(thePlayer, 0);
				levelResults[id][11]=0;
				levelResults[id][12]=0;
				levelResults[id][13]=0;
				levelResults[id][14]=0;
				
				if(dir==5)
				{
					levelResults[id][9]=levelResults[id][10];
					levelResults[id][10]=4;
					levelResults[id][11]=4;
					levelResults[id][12]=3;
					if(id==0)
						sendEventCode(4);
					setAnimation(id,4,1,true);
				}
				else
				{
					levelResults[id][9]=levelResults[id][10];
					levelResults[id][10]=4;
					levelResults[id][11]=4;
					levelResults[id][12]=2;
					if(id==0)
						sendEventCode(4);
					setAnimation(id,4,3,true);
				}
			}
			else
			{
				moveSprite(thePlayer, 0);
				levelResults[id][11]=0;
				levelResults[id][12]=0;
				levelResults[id][13]=0;
				levelResults[id][14]=0;
				
				if(dir==5)
				{
					levelResults[id][9]=levelResults[id][10];
					levelResults[id][10]=4;
					levelResults[id][11]=3;
					if(id==0)
						sendEventCode(4);
					setAnimation(id,4,1,true);
				}
				else
				{
					levelResults[id][9]=levelResults[id][10];
					levelResults[id][10]=4;
					levelResults[id][11]=2;
					if(id==0)
						sendEventCode(4);
					setAnimation(id,4,3,true);
				}
			}
		}
		else if(amt>1 && entities2[levelResults[id][0]][2]<=5)
		{
			if(levelResults[id][1]!=2 && (levelResults[id][4]!=16 || levelResults[id][5]<=0))
			{
				moveSprite(thePlayer, 0);
				levelResults[id][11]=0;
				levelResults[id][12]=0;
				levelResults[id][13]=0;
				levelResults[id][14]=0;
				
				if(dir==5)
				{
					levelResults[id][9]=levelResults[id][10];
					levelResults[id][10]=4;
					levelResults[id][11]=3;
					if(id==0)
						sendEventCode(4);
					setAnimation(id,4,1,true);
				}
				else
				{
					levelResults[id][9]=levelResults[id][10];
					levelResults[id][10]=4;
					levelResults[id][11]=2;
					if(id==0)
						sendEventCode(4);
					setAnimation(id,4,3,true);
				}
			}
			else
			{
				moveSprite(thePlayer, 0);
				levelResults[id][11]=0;
				levelResults[id][12]=0;
				levelResults[id][13]=0;
				levelResults[id][14]=0;
				
				int newDir;
				int view;
				if(dir==5)
				{
					newDir=3;
					view=1;
				}
				else
				{
					newDir=2;
					view=3;
				}
				
				if(entities2[levelResults[id][0]][2]<5)
				{
					levelResults[id][9]=levelResults[id][10];
					levelResults[id][10]=4;
					levelResults[id][11]=4;
					levelResults[id][12]=newDir;
					if(id==0)
						sendEventCode(4);
					setAnimation(id,4,view,true);
				}
				else
				{
					levelResults[id][9]=levelResults[id][10];
					levelResults[id][10]=4;
					levelResults[id][11]=newDir;
					if(id==0)
						sendEventCode(4);
					setAnimation(id,4,view,true);
				}
			}
		}
	}

	/**
	 * Only slots 0-3 are touched, and type 2 is never kept there. Slot 0 is kept only when its [4]
	 * is negative. The far slot (2 for range 1, 3 otherwise) is kept only when its [4] is >=0.
	 */
	private void filterByDirection(int[] surroundings,int range) {
		if(range==1)
		{
			surroundings[3]=-1;
			
			if(surroundings[0]!=-1)
			{
				if(entities2[surroundings[0]][0]==2)
				{
					surroundings[0]=-1;
				}
				else if(entities2[surroundings[0]][4]>=0)
					surroundings[0]=-1;
			}
			
			if(surroundings[2]!=-1)
			{
				if(entities2[surroundings[2]][0]==2)
				{
					surroundings[2]=-1;
				}
				else if(entities2[surroundings[2]][4]<0)
					surroundings[2]=-1;
			}
		}
		else
		{
			if(surroundings[3]!=-1)
			{
				if(entities2[surroundings[3]][0]==2)
				{
					surroundings[3]=-1;
				}
				else if(entities2[surroundings[3]][4]<0)
					surroundings[3]=-1;
			}
			
			if(surroundings[0]!=-1)
			{
				if(entities2[surroundings[0]][0]==2)
				{
					surroundings[0]=-1;
				}
				else if(entities2[surroundings[0]][4]>=0)
					surroundings[0]=-1;
			}
		}
	}

	/**
	 * Always clears player 0's entity, levelResults[0][0], at every slot, whichever player is
	 * moving.
	 */
	private void removeOwnIndex(int[] surroundings) {
		for(int a=0;a<surroundings.length;a++)
			if(surroundings[a]==levelResults[0][0])
				surroundings[a]=-1;
	}
}
