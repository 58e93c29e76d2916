/*
 * Builds the client-side security StateMachine for a Security instance. The protocol version picks
 * the newer or the V3 builders. The AIC flag and the ID verification scheme (0 simple, 1 crypto)
 * then pick one builder. Each builder adds states in the order they must run, starting with
 * FormSender and ending with SecurityDone then PayloadWaiter. Any other scheme yields null.
 */
package net.syralia.edp.common.security;

/**
 *
 * Creates the correct state machine based on properties.
 * 
 */
public class ClientStateMachineFactory implements StateMachineFactory
{
    public ClientStateMachineFactory()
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
            return createClientSide(sec);
        }
        else
        {
            return createClientSideV3(sec);
        }
    }
   
    /**
     * With AIC enabled the client takes the receiver role, waiting for the peer's device ID and
     * URL; with it disabled the client is the originator and sends originator info.
     */
    private static StateMachine createClientSide (Security sec) 
    {
        boolean isAICProtocolEnabled = sec.isAICEnabled();
        int idVerificationType = 
            sec.getIDVerificationScheme();

        if (isAICProtocolEnabled) 
        {
            if (idVerificationType == 0) 
            {
                return createSimpleClientReceiver(sec);
            } 
            else if (idVerificationType == 1) 
            {
                return createCryptoClientReceiver(sec);			
            }
        }
        else 
        {
            if (idVerificationType == 0) 
            {
                return createSimpleClientOriginator(sec);
            } 
            else if (idVerificationType == 1) 
            {
                return createCryptoClientOriginator(sec);			
            }		
        }
        
        // Reached only when the scheme is neither 0 nor 1, so callers must allow for a null
        // machine.
        return null;
    }
    
    private static StateMachine create(String name, Security sec) 
    {
        return new StateMachine(name, sec);
    }
    
    /**
     * After sending the form, the machine waits for the device ID, then the URL, and notifies the
     * destination before security is marked done.
     */
    public static StateMachine createSimpleClientReceiver (Security sec) 
    {
        StateMachine sm = create("SimpleClientReceiver", sec);    
        sm.add(new FormSender(sec));
        sm.add(new DeviceIDWaiter(sec));
        sm.add(new URLWaiter(sec));
        sm.add(new DestinationNotifier(sec));
        sm.add(new SecurityDone(sec));
        sm.add(new PayloadWaiter(sec));
        
        return sm;
    }
    
    public static StateMachine createSimpleClientOriginator (Security sec) 
    {
        StateMachine sm = create("SimpleClientOriginator", sec);    
        sm.add(new FormSender(sec));
        sm.add(new OriginatorInfoSender(sec));
        sm.add(new SecurityDone(sec));
        sm.add(new PayloadWaiter(sec));
        
        return sm;
    }
    
    /**
     * The crypto originator puts a challenge, a response check and a final response between
     * sending originator info and URL verification, and creates the session key before completion.
     */
    public static StateMachine createCryptoClientOriginator (Security sec) 
    {
        StateMachine sm = create("CryptoClientOriginator", sec);    
        sm.add(new FormSender(sec));
        sm.add(new OriginatorInfoSender(sec));
        sm.add(new ChallengeSender(sec));
        sm.add(new ResponseWaiter(sec));
        sm.add(new FinalResponseSender(sec));
        sm.add(new URLVerifierSender(sec));
        sm.add(new SessionKeyCreator(sec));
        sm.add(new SecurityDone(sec));
        sm.add(new PayloadWaiter(sec));
        
        return sm;
    }
    
    /**
     * DestinationNotifier is added twice: once after the URL arrives, and again after the URL
     * verifier is received.
     */
    public static StateMachine createCryptoClientReceiver (Security sec) 
    {
        StateMachine sm = create("CryptoClientReceiver", sec);    
        sm.add(new FormSender(sec));
        sm.add(new DeviceIDWaiter(sec));
        sm.add(new URLWaiter(sec));
        sm.add(new DestinationNotifier(sec));
        sm.add(new ChallengeSender(sec));
        sm.add(new ResponseWaiter(sec));
        sm.add(new FinalResponseSender(sec));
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
    private static StateMachine createClientSideV3(Security sec)
    {
            // The V3 path ignores the AIC flag and builds only originator machines.
            int idVerificationType = sec.getIDVerificationScheme();
            
            if (idVerificationType == 0) 
            {
                return createSimpleClientOriginatorV3(sec);
            } 
            else if (idVerificationType == 1) 
            {
                return createCryptoClientOriginatorV3(sec);
            }
            
            // Any scheme other than 0 or 1 returns null here too.
            return null;        
    }

    /**
     * This defines the state machine for SIMPLE identification.
     */
	public static StateMachine createSimpleClientOriginatorV3 (Security sec)
    {
        // V3 sends the device ID where the newer machines send originator info.
        StateMachine sm = create("SimpleClientOriginatorV3", sec);
        sm.add(new FormSender(sec));
        sm.add(new DeviceIDSender(sec));
        sm.add(new SecurityDone(sec));
        sm.add(new PayloadWaiter(sec));
        
        return sm;
    }

    /**
     * Defines the state machine for Crypto Identification.
     */
	public static StateMachine createCryptoClientOriginatorV3(Security sec) 
    {
        // Compared with the newer crypto originator, this has no URL verification step; the
        // session key is created right after the final response.
        StateMachine sm = create("CryptoClientOriginatorV3", sec);
        sm.add(new FormSender(sec));
        sm.add(new DeviceIDSender(sec));
        sm.add(new ChallengeSender(sec));
        sm.add(new ResponseWaiter(sec));
        sm.add(new FinalResponseSender(sec));
        sm.add(new SessionKeyCreator(sec));
        sm.add(new SecurityDone(sec));
        sm.add(new PayloadWaiter(sec));
  
        return sm; 
    }
    
 }
