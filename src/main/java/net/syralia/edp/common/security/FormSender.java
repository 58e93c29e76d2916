/*
 * A security state that ignores its message and asks Security to send a form; every client machine
 * built here starts with it, and process() returns true.
 */
package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

/**
 * This state sends a TAP form.
 */
public class FormSender   implements State 
{
    private Security security;

    public FormSender (Security sec) 
    {
        security = sec;
    }

    public void execute(Message message) 
    {
        security.sendForm();
    }

    public boolean process () 
    {
        return true;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() 
    {
        return "FormSender";
    }
}
