package org.lorrorel.middleware.shibshim.filter;

/**
 * All that this exception does is to provide a way to break out of wherever you are and just
 * return to the container. 
 */
public class ImmediateReturnException extends Exception
{
}
