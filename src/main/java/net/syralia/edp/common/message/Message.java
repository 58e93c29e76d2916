package net.syralia.edp.common.message;

import java.util.HashMap;

/**
 * The bytes of one message, with named parameters that travel with it through the layers.
 */
public interface Message {

    byte[] getData();

    void setData(byte[] data);

    int getLength();

    void setParameter(String parameterName, Object parameter);

    Object getParameter(String parameterName);

    /**
     * Takes a copy of the parameters of msg in place of this message's own.
     */
    void setAllParameters(Message msg);

    void setAllParameters(HashMap params);

    HashMap getAllParameters();
}
