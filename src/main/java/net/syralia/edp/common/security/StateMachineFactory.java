package net.syralia.edp.common.security;

/**
 * Builds the state machine for a Security layer.
 */
public interface StateMachineFactory {

    /**
     * @return the machine for the layer's version, AIC flag and ID verification scheme, or null
     * for an unknown scheme.
     */
    StateMachine create(Security sec);
}
