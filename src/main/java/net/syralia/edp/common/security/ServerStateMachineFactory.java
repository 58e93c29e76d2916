/*
 * Builds the server-side security StateMachine, mirroring the client factory. The protocol version
 * picks the newer or V3 builders, and the AIC flag plus the ID verification scheme (0 simple, 1
 * crypto) choose the variant. Server machines start by waiting for the client's form instead of
 * sending one. Each ends with SecurityDone then PayloadWaiter. Unknown schemes yield null.
 */
package net.syralia.edp.common.security;

/**
 *
 * Creates the correct state machine based on properties.
 * 
 */
public class ServerStateMachineFactory implements StateMachineFactory
{
    public ServerStateMachineFactory()
    {
    }
    
    /**
     * Version 256 goes to the V3 builders, and 257 or higher to the newer ones.
     */
    public StateMachine create (Security sec) 
    {
        // protocol versions up to 256 use the v3 state machines
        if (sec.getProtocolVersion() > 256) 
        {
            return createServerSide(sec);
        }
        else
        {
            return createServerSideV3(sec);
        }
    }
    
    /**
     * The roles are the inverse of the client's: with AIC enabled the server is the originator,
     * and with it disabled the server is the receiver.
     */
    private static StateMachine createServerSide (Security sec) 
    {
        boolean isAICProtocolEnabled = sec.isAICEnabled();
        int idVerificationType = sec.getIDVerificationScheme();
        
        if (isAICProtocolEnabled) 
        {
            if (idVerificationType == 0) 
            {
                return createSimpleServerOriginator(sec);
            } 
            else if (idVerificationType == 1) 
            {
                return createCryptoServerOriginator(sec);
            }
        }
        else 
        {
            if (idVerificationType == 0) 
            {
                return createSimpleServerReceiver(sec);
            } 
            else if (idVerificationType == 1) 
            {
                return createCryptoServerReceiver(sec);
            }      
        }
        
        // Reached only for a scheme other than 0 or 1; callers get a null machine.
        return null;
    }
    
    
    
    private static StateMachine create(String name, Security sec) 
    {
        return new StateMachine(name, sec);
    }
    
    /**
     * Simple receiver: after the form it waits for the device ID and the URL, then notifies the
     * destination.
     */
    private static StateMachine createSimpleServerReceiver(Security sec) 
    {
        StateMachine sm = create("SimpleServerReceiver", sec);
        sm.add(new SimpleReceiverFormWaiter(sec));
        sm.add(new DeviceIDWaiter(sec));
        sm.add(new URLWaiter(sec));
        sm.add(new DestinationNotifier(sec));
        sm.add(new SecurityDone(sec));
        sm.add(new PayloadWaiter(sec));
        return sm;
    }
    
    private static StateMachine createSimpleServerOriginator(Security sec) 
    {
        StateMachine sm = create("SimpleServerOriginator", sec);
        sm.add(new SimpleOriginatorFormWaiter(sec));
        sm.add(new OriginatorInfoSender(sec));
        sm.add(new SecurityDone(sec));
        sm.add(new PayloadWaiter(sec));
        return sm;
    }
    
    /**
     * Here the server waits for the challenge and answers it, where the client crypto originator
     * sends the challenge; the server then checks the final response before sending the URL
     * verifier.
     */
    private static StateMachine createCryptoServerOriginator(Security sec) 
    {
        StateMachine sm = create("CryptoServerOriginator", sec);
        sm.add(new CryptoOriginatorFormWaiter(sec));
        sm.add(new OriginatorInfoSender(sec));
        sm.add(new ChallengeWaiter(sec));
        sm.add(new ResponseSender(sec));
        sm.add(new FinalResponseWaiter(sec));
        sm.add(new URLVerifierSender(sec));
        sm.add(new SessionKeyCreator(sec));
        sm.add(new SecurityDone(sec));
        sm.add(new PayloadWaiter(sec));
        return sm;
    }
    
    /**
     * Unlike the client crypto receiver, DestinationNotifier runs once, only after the URL
     * verifier arrives.
     */
    private static StateMachine createCryptoServerReceiver(Security sec) 
    {
        StateMachine sm = create("CryptoServerReceiver", sec);
        sm.add(new CryptoReceiverFormWaiter(sec));
        sm.add(new DeviceIDWaiter(sec));
        sm.add(new URLWaiter(sec));
        sm.add(new ChallengeWaiter(sec));
        sm.add(new ResponseSender(sec));
        sm.add(new FinalResponseWaiter(sec));
        sm.add(new URLVerifierWaiter(sec));
        sm.add(new DestinationNotifier(sec));
        sm.add(new SessionKeyCreator(sec));
        sm.add(new SecurityDone(sec));
        sm.add(new PayloadWaiter(sec));
        return sm;
    }

    /**
     * This creates the state machine for a v3 device.
     */
    private static StateMachine createServerSideV3(Security sec)
    {
        // The V3 path ignores the AIC flag and builds only receiver machines.
        int idVerificationType = sec.getIDVerificationScheme();

        if (idVerificationType == 0) 
        {
            return createSimpleServerReceiverV3(sec);
        } 
        else if (idVerificationType == 1) 
        {
            return createCryptoServerReceiverV3(sec);
        }

        // Any scheme other than 0 or 1 returns null.
        return null;

    }
    private static StateMachine createSimpleServerReceiverV3(Security sec)
    {
        StateMachine sm = create("SimpleServerReceiverV3", sec);
        sm.add(new SimpleReceiverFormWaiter(sec));
        sm.add(new DeviceIDWaiter(sec));
        sm.add(new SecurityDone(sec));
        sm.add(new PayloadWaiter(sec));
        return sm;
    }
    /**
     * Compared with the newer crypto receiver, this has no URL or URL verifier steps and no
     * destination notification.
     */
    private static StateMachine createCryptoServerReceiverV3(Security sec)
    {
        StateMachine sm = create("CryptoServerReceiverV3", sec);
        sm.add(new CryptoReceiverFormWaiter(sec));
        sm.add(new DeviceIDWaiter(sec));
        sm.add(new ChallengeWaiter(sec));
        sm.add(new ResponseSender(sec));
        sm.add(new FinalResponseWaiter(sec));
        sm.add(new SessionKeyCreator(sec));
        sm.add(new SecurityDone(sec));
        sm.add(new PayloadWaiter(sec));
        return sm;
    }
}
