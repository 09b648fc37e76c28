package xDB.core;

import java.io.Serializable;

/**
 * The producer sets these fields directly; only kind and image have a constructor.
 */
public class Token2 implements Serializable{

    /**
     * An integer that describes the kind of this token.
     */
    public int kind;
    /**
     * The line number of the first character of this Token.
     */
    public int beginLine;
    /**
     * The column number of the first character of this Token.
     */
    public int beginColumn;
    /**
     * The line number of the last character of this Token.
     */
    public int endLine;
    /**
     * The column number of the last character of this Token.
     */
    public int endColumn;

    /**
     * The string image of the token.
     */
    public String image;

    /**
     * A reference to the next token from the input stream, or null.
     */
    public Token2 next;

    public Token2() {
    }

    public Token2(int kind, String image) {
        this.kind = kind;
        this.image = image;
    }

	/**
	 * Returns the image.
	 */
    public String toString()
    {
       // null for a token built with the no-argument constructor until image is set.
       return image;
    }

    /**
     * Returns a new Token2 object for the given kind.
     */
    public static Token2 newToken(int ofKind, String image)
    {
   	  // The switch has only a default branch, so every kind yields a plain Token2.
   	  switch(ofKind)
       {
       default : return new Token2(ofKind, image);
       }
    }
}
