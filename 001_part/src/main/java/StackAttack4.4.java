import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

/**
 * Game midlet holding the grid, entities, per-player state in levelResults, a 48x30 preview buffer
 * and the HUD drawing.
 */
public class StackAttack4 extends MIDlet implements CommandListener, ItemCommandListener {
  private int screenId;
  public boolean fStop;
  public GameScreen canvas;
  private int gameState;
  private Form form;
  boolean painting = false;
  byte gameLevel = 1;
  int[][] entities = null;
  int[][] grid;
  boolean collided = false;
  int gridWidth = 0;
  int baseX = 12; // padrão: 12
  int baseY = 313; // padrão: 313
  int cursorX = 0;
  long startTime = 0;
  long lastTime = 0;
  long elapsedTime = 0;
  /**
   * One row of 20 slots per player. [0] is the unit entity, [2] lives, [3] score, [4] held unit,
   * [5] its countdown, [7] pending action, [9]/[10] previous and current state, and [11..14] the
   * action queue.
   */
  int[][] levelResults = new int[2][20];
  int[] bonusIds = new int[2];
  int[] glyphIndex = new int[8];
  int[] explosionIds = new int[8];
  int lastAction = 0;
  SpriteRenderer renderer = new SpriteRenderer(this);
  int bufWidth = 48;
  int bufHeight = 30;
  int[] mapCells = new int[bufWidth * bufHeight];
  int lives = 0;
  private Random random = new Random();
  int countdown = 0;

  private void placeUnit(int i) {
    // 8 offset units per cell and 3 pixels per unit give 24 px per cell. Column 2 with no offset
    // gives x = 12 + 48 = 60. Row 0 gives y = 313 - 24 = 289, since y grows upward from baseY.
    int x = baseX + (3 * (entities[i][1] * 8 - entities[i][3])); 
    int y = baseY - (3 * ((entities[i][2] + 1) * 8 - entities[i][4]));

    int uid = entities[i][0];
    int[] dat = unitTable[uid];

    SpriteInstance obj = renderer.instances[lastAction];
    obj.x = x;
    obj.y = y;
    obj.spriteId = dat[0];
    obj.animationSeq = dat[1];
    obj.frameIndex = dat[2];
    obj.active = 1;
    renderer.renderInstance(lastAction);
  }

  private void placeEntity(int idx) {
	    int X = this.baseX + 3 * (this.entities[idx][1] * 8 - this.entities[idx][3]);
	    int Y = this.baseY - 3 * ((this.entities[idx][2] + 1) * 8 - this.entities[idx][4]);

	    int oidx = this.entities[idx][8];
	    SpriteInstance obj = this.renderer.instances[oidx];
	    obj.x = X;
	    obj.y = Y;
	    int z = this.entities[idx][7];
	    int d = this.entities[idx][0];
	    // Types 19 and up map to frames from 0, so type 19 uses frame 0.
	    obj.frameIndex = d - 19;
	    switch (z) {
	    	// Colour follows the player's [1] value. For a value outside 0..2 the previous
	    	// spriteId is kept.
	    	case 1: {// cor conforme o jogador
	    		int uid = findPlayer(idx);
	    		 switch (this.levelResults[uid][1]) {
			      case 0:
			        obj.spriteId = 1;
			        this.renderer.renderInstance(oidx);
			        return;
			      case 1:
			        obj.spriteId = 3;
			        this.renderer.renderInstance(oidx);
			        return;
			      case 2:
			        obj.spriteId = 2;
			        this.renderer.renderInstance(oidx);
			        return;
			      }
	    		 this.renderer.renderInstance(oidx);
				 return;
	    	}
	        case 3:
	        case 8:
	          obj.spriteId = 0;
	          break;
	        case 4:
	        case 9:
	          obj.spriteId = 1;
	          break;
	        case 5:
	        case 10:
	          obj.spriteId = 2;
	          break;
	        case 6:
	        case 11:
	          obj.spriteId = 3;
	          break;
	        case 7:
	        case 12:
	          obj.spriteId = 4;
	          break;
	        case 13:
	        case 14:
	        case 15:
	        case 16:
	        case 17:
	        case 18:
	          obj.spriteId = 0;
	          break;
	        default:
	          obj.spriteId = 3;
	          break;
	        }
	      this.renderer.renderInstance(oidx);
	    }

  private void drawHud() {
    int hudIdx = explosionIds[1];
    SpriteInstance obj = renderer.instances[hudIdx];

    int hudWidth = renderer.getSpriteWidth(renderer.spriteSets[glyphIndex[1]]);
    obj.x = 0;
    obj.frameIndex = 0;
    renderer.renderInstance(hudIdx);
    // rem starts at 240 - 36 = 204. The middle frame repeats while rem is non-negative, so
    // floor(204 / hudWidth) + 1 tiles follow the first.
    int rem = 240 - obj.x - 36;
    while (rem >= 0) {
      obj.x += hudWidth;
      obj.frameIndex = 1;
      renderer.renderInstance(hudIdx);
      rem -= hudWidth;
    }

    hudIdx = explosionIds[2];
    obj = renderer.instances[hudIdx];
    int hudAux = renderer.getSpriteWidth(renderer.spriteSets[glyphIndex[2]]);
    obj.frameIndex = 2;
    obj.x = 240 - hudAux;
    renderer.renderInstance(hudIdx);
    rem -= hudAux;
    int maxSeg = 3;
    // A 10-wide grid uses two middle segments and a larger shift, so the frame fits the narrower
    // preview.
    if(gridWidth == 10)
    	maxSeg = 2;
    for (int i = 0; i < maxSeg; i++) {
      obj.frameIndex = 1;
      obj.x -= hudAux;
      renderer.renderInstance(hudIdx);
    }
    
    // Renderiza a grade de prévia
    if(gridWidth == 10)
    	obj.x = obj.x + 10;
    else
    	obj.x = obj.x + 3;
    	
    obj.frameIndex = 0;
    obj.x -= hudAux;
    renderer.renderInstance(hudIdx);
    // mapCells is drawn with alpha processing, so cells left at 0 by clearPixels show as
    // transparent. For gridWidth 10 the x shift is ((16-10)>>1)*3 + 1 = 10, so the preview lands
    // at obj.x - 4.
    if(gridWidth == 10)
        renderer.graphics.drawRGB(
          this.mapCells, 0, this.bufWidth, obj.x - (((16 - gridWidth) >> 1) * 3 + 1) + 6, obj.y + 15, this.bufWidth,
          this.bufHeight, true);
    else
    	renderer.graphics.drawRGB(
    	          this.mapCells, 0, this.bufWidth, obj.x + 6, obj.y + 15, this.bufWidth,
    	          this.bufHeight, true);
    // Desenha a próxima unidade
    int pu = levelResults[0][4];
    if (pu != 0) {
      boolean b = true;
      // While the countdown in [5] runs, the next-unit icon is hidden on values 1, 6, 11 and so
      // on, which makes it blink one frame in five.
      if (levelResults[0][5] > 0)
        if (levelResults[0][5] % 5 == 1)
          b = false;
      if (b) {
        hudIdx = explosionIds[5];
        obj = renderer.instances[hudIdx];
        obj.spriteId = unitTable[pu][0];
        obj.animationSeq = unitTable[pu][1];
        obj.frameIndex = unitTable[pu][2];
        renderer.renderInstance(hudIdx);
      }
    }

    // Desenha a pontuação atual
    if (gameLevel != 2) {
      hudIdx = explosionIds[7];
      obj = renderer.instances[hudIdx];
      hudWidth =
          renderer.getSpriteWidth(renderer.spriteSets[obj.spriteSetIndex]);
      hudAux = levelResults[0][3];
      rem = 0;
      // Seven digit slots, each defaulting to 0, so 12345 shows as 0012345. From ten million up,
      // only the lowest seven digits are shown.
      if (hudAux >= (1000 * 1000))
        rem = (hudAux / (1000 * 1000)) % 10;
      obj.x = 50;
      obj.frameIndex = rem;
      renderer.renderInstance(hudIdx);
      rem = 0;
      if (hudAux >= (100 * 1000))
        rem = (hudAux / (100 * 1000)) % 10;
      obj.x += hudWidth;
      obj.frameIndex = rem;
      renderer.renderInstance(hudIdx);
      rem = 0;
      if (hudAux >= (10 * 1000))
        rem = (hudAux / (10 * 1000)) % 10;
      obj.x += hudWidth;
      obj.frameIndex = rem;
      renderer.renderInstance(hudIdx);
      rem = 0;
      if (hudAux >= 1000)
        rem = (hudAux / 1000) % 10;
      obj.x += hudWidth;
      obj.frameIndex = rem;
      renderer.renderInstance(hudIdx);
      rem = 0;
      if (hudAux >= 100)
        rem = (hudAux / 100) % 10;
      obj.x += hudWidth;
      obj.frameIndex = rem;
      renderer.renderInstance(hudIdx);
      rem = 0;
      if (hudAux >= 10)
        rem = (hudAux / 10) % 10;
      obj.x += hudWidth;
      obj.frameIndex = rem;
      renderer.renderInstance(hudIdx);
      rem = 0;
      rem = hudAux % 10;
      obj.x += hudWidth;
      obj.frameIndex = rem;
      renderer.renderInstance(hudIdx);
    }

    // Desenha o número de vidas
    hudIdx = explosionIds[3];
    obj = renderer.instances[hudIdx];
    for (int i = 0; i < levelResults[0][2]; i++) {
      obj.x = 50 + (20 * i);
      obj.y = 32;
      renderer.renderInstance(hudIdx);
    }

    // Desenha o Temporizador
    boolean b = false;
    // The timer shows only when cursorX is 6 or in level 2.
    if (cursorX == 6)
      b = true;
    else if (gameLevel == 2)
      b = true;
    if (b) {
      hudIdx = explosionIds[0];
      obj = renderer.instances[hudIdx];
      obj.x = 44;
      obj.y = 38;
      hudWidth = renderer.getSpriteWidth(renderer.spriteSets[glyphIndex[0]])
          + 1;
      long tempo = (elapsedTime - lastTime) / 1000;
      rem = (int) (tempo % 60);
      int rem2 = (int) (rem / 10);
      int rem3 = (int) (tempo % 10);
      // Whole minutes are (tempo - rem) % 59, because 60k leaves k when divided by 59. For 754 s:
      // rem = 34, tens 3, ones 4, minutes 720 % 59 = 12, so the timer shows 12 and 34.
      tempo = ((tempo - rem) % 59);
      rem = (int) (tempo / 10);
      int rem4 = ((int) tempo % 10);
      obj.frameIndex = rem;
      renderer.renderInstance(hudIdx);
      obj.x += hudWidth;
      obj.frameIndex = rem4;
      renderer.renderInstance(hudIdx);
      obj.x += hudWidth;
      // Frame 10 is drawn between minutes and seconds and is followed by a 5 px step instead of a
      // full glyph width.
      obj.frameIndex = 10;
      renderer.renderInstance(hudIdx);
      obj.x += 5;
      obj.frameIndex = rem2;
      renderer.renderInstance(hudIdx);
      obj.x += hudWidth;
      obj.frameIndex = rem3;
      renderer.renderInstance(hudIdx);
    }
  }
  public synchronized void paintScreen(Graphics g) {
    // Returns at once if a paint is already in progress.
    if (painting)
      return;
    painting = true;
    Image i;
    switch (screenId) {
      case 1:
        try {
          i = Image.createImage("/l.png");
          g.setColor(0xFFFFFF);
          g.fillRect(0, 0, 240, 320);
          g.drawImage(i, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
          g.setColor(0x000000);
          g.fillTriangle(230, 312, 236, 312, 233, 317);
        } catch (Exception ex) {
        }
        break;
      case 2:
        try {
          g.setColor(0xFFFFFF);
          g.fillRect(0, 0, 240, 320);
          i = loadImage("/", "i" + ".p", 10);
          g.drawImage(i, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
          g.setColor(0x000000);
          g.fillTriangle(230, 312, 236, 312, 233, 317);
        } catch (Exception ex) {
        }
        break;
      case 3:
        try {
          g.setColor(0x000000);
          g.fillRect(0, 0, 240, 320);
          i = Image.createImage("/s.jpg");
          g.drawImage(i, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
          g.setColor(0xFFFFFF);
          g.fillTriangle(230, 312, 236, 312, 233, 317);
        } catch (Exception ex) {
        }
        break;
      case 13:
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        String s = getString2(148);
        g.setFont(Font.getDefaultFont());
        g.drawString(s, 120 - (Font.getDefaultFont().stringWidth(s)/2),
        		160  -(Font.getDefaultFont().getHeight() /2), 0);
        break;
      default:
        break;
    }

    // The layout is fixed at 240x320. Any wider or taller canvas area is filled with black.
    int cw = canvas.getWidth();
    int ch = canvas.getHeight();
    g.setColor(0x000000);
    g.fillRect(240, 0, cw - 240, 320);
    g.fillRect(0, 320, cw, ch - 320);
    painting = false;
  }

  private void updateFrame() {

    // This countdown runs even while fStop is set, since it comes before the stop check.
    if (gameState == 3) {
      countdown--;
      if (countdown <= 0) {
        setMenuMode(10);
      }
    }
    if (fStop || gameState == 5) {
      // Moving startTime forward every stopped frame keeps paused time out of lastTime after play
      // resumes.
      startTime = System.currentTimeMillis();
      return;
    }
    refreshVisibility();
    tickTimers(0);
    levelResults[0][17] = 0;
    int[][] entities = this.entities;
    switch (gameState) {
      case 2:
        int b;
        checkGoal();
        // checkGoal may set fStop, and then this frame's time is not added.
        if (!fStop)
          lastTime += System.currentTimeMillis() - startTime;
        startTime = System.currentTimeMillis();
        updateAttacks();
        // Movimentos do jogador/da unidade
        updateUnit(0);
        for (int j = 0; j < entities.length; j++) {
          int tp = entities[j][0];
          if (tp == 0 || tp == 2 || tp == 1) {
            // Tipos 0, 1 e 2 não são processados aqui
          } else if (tp >= 3 && tp <= 18) {
            // b records whether the entity was still moving before settling. Only an entity that
            // just came to rest sets collided.
            b = 0;
            if (entities[j][3] != 0 || entities[j][4] != 0)
              b = 1;
            if (settleMotion(j)) {
              if (tryPushChain(j)) {
                // Só marca colisão se o objeto ainda estava em movimento
                if (b == 1)
                  collided = true;
              }
            }
            resolveCollisions(j);
          } else if (tp >= 27 && tp < 35) {
            // Types 27..34 count up one per frame. After 8 frames the entity gets a sprite and
            // becomes type 19.
            entities[j][0]++;
            if (entities[j][0] == 35) {
              entities[j][8] = makeSpriteImage(j);
              entities[j][0] = 19;
              entities[j][9] = 1;
            }
          } else if (tp >= 19 && tp < 27) {
            // Types 19..26 also run for 8 frames. At 27 the entity is removed, or costs a life if
            // it is linked to a player.
            entities[j][0]++;
            if (entities[j][0] == 27) {
              if (entities[j][7] == 1) {
                // Objeto ligado a um jogador: tira uma vida
                int uid = findPlayer(j);
                if (uid != -1) {
                  this.levelResults[uid][2]--;
                  if (this.levelResults[uid][2] > 0) {
                    slideObject(j, uid);
                  } else {
                    if (uid == 0) {
                      // -1 marks an empty grid cell. It is written before removeObject while the
                      // entity's column and row can still be read.
                      grid[entities[j][1]][entities[j][2]] = -1;
                      removeObject(j, false);
                    } else {
                      grid[entities[j][1]][entities[j][2]] = -1;
                      removeObject(j, true);
                    }
                    setMenuMode(3);
                  }
                }
              } else {
                grid[entities[j][1]][entities[j][2]] = -1;
                renderer.recycleInstance(entities[j][8]);
                removeObject(j, false);
              }
            }
          }
        }
        break;
      default:
        break;
    }
    // Verifica os grupos de blocos consecutivos
    if (collided) {
      clearMarks();
      clearGroups(4);
      clearGroups(5);
      clearGroups(6);
      clearGroups(7);
      checkWinLine();
      removeMarked();
    }
    updateEnemies();
    collided = false;
  }
  private void setAnimation(int pid, int anim, int tail, boolean force) {
    int[][] lvl = levelResults;
    SpriteInstance obj = renderer.instances[bonusIds[pid]];
    // force stores 1 in the player's [19] slot.
    if (force)
      lvl[pid][19] = 1;
    switch (anim) {
      case 0: // idle
        // Holding unit 13 or 14 gives a single still frame: frameCount = frameIndex + 1. Frame 0
        // is used if [15] is 3, otherwise frame 3.
        if (lvl[pid][4] == 13 || lvl[pid][4] == 14) {
          obj.animationSeq = 1;
          if (lvl[pid][15] == 3)
            obj.frameIndex = 0;
          else
            obj.frameIndex = 3;
          obj.frameCount = obj.frameIndex + 1;
        } else {
          // Idle playback starts at a random frame from a % 7 within a 21-frame loop.
          int a = random.nextInt();
          if (a < 0)
            a *= -1;
          obj.animationSeq = 0;
          obj.frameIndex = 0 + (a % 7);
          obj.frameCount = 0 + 3 * 7;
        }
        break;
      case 1:
        obj.animationSeq = 3;
        obj.frameIndex = 0;
        obj.frameCount = 2 * 3;
        // tail == 1 selects the second half of the sequence, frames 6 up to 12.
        if (tail == 1) {
          obj.frameIndex = 2 * 3;
          obj.frameCount = 4 * 3;
        }
        break;
      case 2:
      case 3:
        obj.animationSeq = 1;
        obj.frameIndex = 0;
        obj.frameCount = 3;
        if (lvl[pid][10] == 3) {
          obj.frameIndex = 3;
          obj.frameCount = 6;
        }
        break;
      case 5:
      case 6:
        obj.animationSeq = 3;
        obj.frameIndex = 0;
        obj.frameCount = 2 * 3;
        if (lvl[pid][10] == 6) {
          obj.frameIndex = 2 * 3;
          obj.frameCount = 4 * 3;
        }
        break;
      case 4:
        obj.animationSeq = 3;
        obj.frameIndex = 0;
        obj.frameCount = 2 * 3;
        if (tail == 1) {
          obj.frameIndex = 2 * 3;
          obj.frameCount = 4 * 3;
        }
        break;
      case 7:
        obj.animationSeq = 3;
        obj.frameIndex = 0;
        obj.frameCount = 3 * 2;
        if (tail == 1) {
          obj.frameIndex = 2 * 3;
          obj.frameCount = 4 * 3;
        }
        break;
      case 8:
      case 9:
        obj.animationSeq = 2;
        obj.frameIndex = 0;
        obj.frameCount = 3;
        if (lvl[pid][10] == 9) {
          obj.frameIndex = 3;
          obj.frameCount = 6;
        }
        break;
      case 12:
        break;
      
    }
  }

  private void clearPixels() {
    int[] pixelData = mapCells;
    int i, a = pixelData.length;
    for (i = 0; i < a; i++)
      pixelData[i] = 0;
  }

  private void fillPixels() {
    int[] pixelData = mapCells;
    int i = pixelData.length - 1;
    while (i >= 0) {
      pixelData[i--] = 0xFFFFFF;
    }
  }

  private void drawEntity(int s, int x, int y) {
    int[] p = mapCells;
    int h = bufHeight;
    int w = bufWidth;
    int ids = entities[s][0];
    // Centres a narrow grid in the 16-column buffer. With gridWidth 10, xo = 3. Each cell is 3x3
    // pixels, so 16 columns fill bufWidth 48.
    int xo = (16 - gridWidth) / 2;
    y++;
    int c = 0;
    int mx = 0;
    int my = 0;
    if (entities[s][3] != 0)
      mx = (entities[s][3] / lives) * -1;
    if (entities[s][4] != 0)
      my = (entities[s][4] / lives) * -1;
    
    switch (ids) {
      case 1: {
        int uid = findPlayer(s);
        switch (levelResults[uid][1]) {
        case 0:
          c = 0xFFFF0000;
          break;
        case 1:
          c = 0xFF0000FF;
          break;
        case 2:
          c = 0xFF00FF00;
          break;
        }
        // Bloco superior, desenhado apenas para o jogador
        int px = ((x + xo) * 3) + mx;
        int py = (y + 1) * 3 + my;
        // Rows are written as h - py, so row 0 is at the bottom of the buffer. The player gets a
        // second 3x3 block one cell above its main one.
        p[(h - py) * w + px] = c;
        p[(h - (py - 1)) * w + px] = c;
        p[(h - py) * w + (px + 1)] = c;
        p[(h - (py - 1)) * w + (px + 1)] = c;
        p[(h - (py - 2)) * w + px] = c;
        p[(h - (py - 2)) * w + (px + 1)] = c;
        p[(h - py) * w + (px + 2)] = c;
        p[(h - (py - 1)) * w + (px + 2)] = c;
        p[(h - (py - 2)) * w + (px + 2)] = c;
      break;
      }

      default:
        c = 0xFF000000;
        break;
      }
    int i = ((x + xo) * 3) + mx;
    y = y * 3 + my;
    p[(h - y) * w + i] = c;
    p[(h - (y - 1)) * w + i] = c;
    p[(h - y) * w + (i + 1)] = c;
    p[(h - (y - 1)) * w + (i + 1)] = c;
    p[(h - (y - 2)) * w + i] = c;
    p[(h - (y - 2)) * w + (i + 1)] = c;
    p[(h - y) * w + (i + 2)] = c;
    p[(h - (y - 1)) * w + (i + 2)] = c;
    p[(h - (y - 2)) * w + (i + 2)] = c;
  }

  private void animateBurst() {
    int hudIdx = explosionIds[4];
    SpriteInstance obj = renderer.instances[hudIdx];
    renderer.renderInstance(explosionIds[4]);

    // Renders the current frame before advancing it, wrapping to 0 at frameCount.
    obj.frameIndex++;
    if (obj.frameIndex >= obj.frameCount)
      obj.frameIndex = 0;
  }

  private void setDying(int idx) {
    int uid = findPlayer(idx);
    int oidx = this.bonusIds[uid];
    SpriteInstance obj = this.renderer.instances[oidx];
    obj.animationSeq = 4;
    obj.frameIndex = 0;
  }

  /**
   * State 12 skips the update entirely. When the unit settles, the old state goes to [9] and the
   * state resets to 0. Coming from state 0, the queued actions in [11..14] are dropped.
   */
  private void updateUnit(int pid) {
    boolean b = false;
    if (levelResults[pid][10] == 0)
      b = true;
    if (levelResults[pid][10] == 12)
      return;
    if (levelResults[pid][1] != 3) {
      if (settleMotion(levelResults[pid][0])) {
        if (b) {
          levelResults[pid][11] = 0;
          levelResults[pid][12] = 0;
          levelResults[pid][13] = 0;
          levelResults[pid][14] = 0;
        } else
          setAnimation(pid, 0, levelResults[pid][15], true);
        levelResults[pid][9] = levelResults[pid][10];
        levelResults[pid][10] = 0;
        if (pid == 0)
          sendEventCode(0);
        updateCooldown(pid);
      } else
        levelResults[pid][7] = 0;
    } else
      updateCooldown(pid);
  }

  private void updateCooldown(int pid) {
    int[][] lvl = levelResults;

    // [5] counts down once per update. When it reaches zero, the held unit in [4] is cleared.
    if (lvl[pid][5] != 0) {
      lvl[pid][5]--;
      if (lvl[pid][5] <= 0) {
        lvl[pid][5] = 0;
        lvl[pid][4] = 0;
      }
    }
    if (lvl[pid][10] == 0) {
      if (lvl[pid][11] != 0) {
        if (lvl[pid][7] != 0 && (lvl[pid][7] != 5 && lvl[pid][7] != 6))
          performAction(pid);
        if (lvl[pid][10] == 0)
          finishAction(pid);
      } else {
        if (lvl[pid][7] != 0)
          performAction(pid);
        if (lvl[pid][10] == 0) {
          // With no queued action, a unit above row 0 that cannot push down enters state 1.
          if (lvl[pid][0] != -1 && entities[lvl[pid][0]][2] > 0) {
            if (!tryPushChain(lvl[pid][0])) {
              levelResults[pid][9] = levelResults[pid][10];
              levelResults[pid][10] = 1;
              if (pid == 0)
                sendEventCode(1);
              setAnimation(pid, 1, levelResults[pid][15], true);
            }
          }
        }
      }
    } else if (lvl[pid][7] != 2 && lvl[pid][7] == 3) {
    }
  }

  private void performAction(int pid) {
    int[][] lvl = levelResults;

    if (lvl[pid][10] == 12) {
      lvl[pid][7] = 0;
      return;
    }
    switch (lvl[pid][7]) {
      case 2:
      case 3:
        if (lvl[pid][10] == 0) {
          if (lvl[pid][9] == 3 || lvl[pid][9] == 2) {
            if (!tryPushChain(lvl[pid][0])) {
              levelResults[pid][9] = levelResults[pid][10];
              levelResults[pid][10] = 1;
              if (pid == 0)
                sendEventCode(1);
              setAnimation(pid, 1, levelResults[pid][15], true);
            }
          }
          if (lvl[pid][10] == 0) {
            // Ação 2 usa o estado 3, ação 3 usa o estado 1
            updatePlayerState(pid, lvl[pid][7] == 2 ? 3 : 1);
          }
        }
        lvl[pid][7] = 0;
        break;
      case 4:
      case 5:
      case 6:
        if (lvl[pid][10] == 0) {
          // Ação 4 usa o estado 0, ações 5 e 6 usam os estados 4 e 5
          if (entities[levelResults[pid][0]][2] <= 5)
            updatePlayerState(pid, lvl[pid][7] == 4 ? 0 : lvl[pid][7] - 1);
        }
        lvl[pid][7] = 0;
        break;
      default:
        lvl[pid][7] = 0;
        break;
    }
  }
  private void finishAction(int pid) {
    int[][] lvl = levelResults;
    levelResults[pid][9] = levelResults[pid][10];
    switch (levelResults[pid][11]) {
      case 2:
        tryMoveSprite(pid, 3);
        break;
      case 3:
        tryMoveSprite(pid, 1);
        break;
      case 4:
        if (entities[levelResults[pid][0]][2] > 5) {
          break;
        }
        // Reads two rows above the unit. The row <= 5 check above keeps that index within 7.
        int idx = grid[entities[lvl[pid][0]][1]][entities[lvl[pid][0]][2] + 2];
        if (idx == -1 || entities[idx][0] != 2) {
          moveSprite(lvl[pid][0], 0);
          levelResults[pid][9] = levelResults[pid][10];
          levelResults[pid][10] = 4;
          if (pid == 0)
            sendEventCode(4);
          setAnimation(pid, 4, levelResults[pid][15], true);
        }
        break;
    }
    // [11..14] is a four-slot queue. The front entry was handled above, the rest move forward and
    // the last slot is emptied.
    lvl[pid][11] = lvl[pid][12];
    lvl[pid][12] = lvl[pid][13];
    lvl[pid][13] = lvl[pid][14];
    lvl[pid][14] = 0;
  }
  private void updateAttacks() {
    if (levelResults[0][6] != 0)
      updatePlayer(0);
    if (levelResults[1][6] != 0)
      updatePlayer(1);

  }
  /**
   * Only types below 19 move. Each offset moves 2 units toward zero per call, so offsets must be
   * even to reach zero: 8, 6, 4, 2, 0 takes four calls. Returns true once both offsets are zero.
   */
  private boolean settleMotion(int i) {
    int[][] p = entities;
    if (p[i][0] < 19) {
      if (p[i][3] != 0) {
        if (p[i][3] > 0)
          p[i][3] -= 2;
        else
          p[i][3] += 2;
      }
      if (p[i][4] != 0) {
        if (p[i][4] > 0)
          p[i][4] -= 2;
        else
          p[i][4] += 2;
      }
    }
    return (p[i][3] == 0 && p[i][4] == 0);
  }
}
