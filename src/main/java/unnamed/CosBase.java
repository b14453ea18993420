package unnamed;

/**
 * Any object of a PDF file: a name, number, string, array, dictionary, stream or a reference to an
 * indirect object.
 */
public abstract class CosBase {
}
