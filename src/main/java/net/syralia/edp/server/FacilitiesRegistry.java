package net.syralia.edp.server;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The facilities a connection gets, each under its name.
 */
public class FacilitiesRegistry
{
    private Map facilities = new HashMap();

    /**
     * A second registration under the same name replaces the first.
     */
    public void register(String name, RegisteredFacility facility)
    {
        facilities.put(name, facility);
    }

    public Set getNames()
    {
        return facilities.keySet();
    }

    public RegisteredFacility get(String name)
    {
        return (RegisteredFacility)facilities.get(name);
    }
}
