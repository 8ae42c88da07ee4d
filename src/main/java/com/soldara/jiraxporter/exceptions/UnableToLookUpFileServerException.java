/*
 * Checked exception that adds nothing to Exception beyond its four standard constructors, which
 * pass message and cause straight to the superclass.
 */
package com.soldara.jiraxporter.exceptions;

public class UnableToLookUpFileServerException extends Exception
{
    private static final long serialVersionUID = -7435672255555213615L;

    public UnableToLookUpFileServerException()
    {
    }

    public UnableToLookUpFileServerException(String message)
    {
        super(message);
    }

    public UnableToLookUpFileServerException(Throwable cause)
    {
        super(cause);
    }

    public UnableToLookUpFileServerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
