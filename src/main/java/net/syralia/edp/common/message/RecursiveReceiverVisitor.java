package net.syralia.edp.common.message;

import java.util.HashSet;
import java.util.Set;

import net.syralia.util.log.Log;

/**
*
* A ReceiverVisitor implementation that visits all components reachable from a given component.
* Each component is visited at most once.
 *
 */

public class RecursiveReceiverVisitor implements ReceiverVisitor {
    /**
     * Components already seen. Both visit methods share this set, so a component is visited once
     * whichever way it is reached.
     */
    Set set;
    ReceiverVisitor visitor;
    
    /**
    * Creates a Visitor which prints out each component as it visits it.
    */
    public RecursiveReceiverVisitor() {
        this(new ReceiverVisitor() {
                public void visit(IncomingMessageReceiver imr) {
                    print(imr);
                }
                
                public void visit(OutgoingMessageReceiver omr) {
                    print(omr);
                }
                
                private void print(MessageComponent mc) {
                    Log.log(this, "Visiting " + (mc != null ? mc.toString() : "null"));
                }
            });
    }
    
    /**
    * Creates a Visitor who will call the passed Visitor's 'visit' methods for each
    * component reachable through the call-chain of a visitor and its children.
    */    
    public RecursiveReceiverVisitor (ReceiverVisitor visitor) {
        // A fresh set per instance; reusing an instance skips components seen in earlier walks.
        this.set = new HashSet();
        this.visitor = visitor;
    }
    
    /**
    * @see ReceiverVisitor#visit(IncomingMessageReceiver)
    */
    public void visit(IncomingMessageReceiver imr) {
        // A null is passed to the wrapped visitor every time but is never recursed into.
        if(imr == null || !visited(imr)) {
            visitor.visit(imr);
    	    if(imr != null) {
	            imr.apply(this);	    
            }
        }
    }
    
    /**
    * @see ReceiverVisitor#visit(OutgoingMessageReceiver)
    */
    public void visit(OutgoingMessageReceiver omr) {
        if(omr == null || !visited(omr)) {
            visitor.visit(omr);
    	    if(omr != null) {
	            omr.apply(this);	    
            }
        }
    }
    
    /**
     * Marks mc as seen on the first call, before its children are applied, so cycles in the chain
     * end. Always false for null.
     */
    private boolean visited(MessageComponent mc) { 
    	if (mc != null) {
            if(set.contains(mc)) {
            	return true;
            }
	        set.add(mc);
        }
    	return false;
    }
}
