/*
 * Checked exception that GoogleAuthenticator throws when the named account can't be found; its
 * four constructors pass their arguments to Exception.
 */
package com.zentedex.easynotifier;

public class GoogleAuthenticatorException extends Exception
{
        public GoogleAuthenticatorException()
        {
                super();
        }
        
        public GoogleAuthenticatorException(String detailMessage)
        {
                super(detailMessage);
        }
        
        public GoogleAuthenticatorException(Throwable throwable)
        {
                super(throwable);
        }
        
        public GoogleAuthenticatorException(String detailMessage, Throwable throwable)
        {
                super(detailMessage, throwable);
        }
}
