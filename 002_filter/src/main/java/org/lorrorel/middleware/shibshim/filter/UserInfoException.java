package org.lorrorel.middleware.shibshim.filter;

/**
 * Exception to throw when there is a problem getting the user info.
 */
public class UserInfoException extends Exception
{
    /**
     * Construct a UserInfoException
     *
     * @param msg the detail message
     */
    public UserInfoException(String msg)
    {
        super(msg);
    }
}
