package net.syralia.edp.server;

/**
 * A facility class and the multiplexer subchannel its instances use.
 */
public class RegisteredFacility
{
    private int subchannelCode;
    private Class facilityClass;

    public RegisteredFacility(int subchannelCode, Class facilityClass)
    {
        this.subchannelCode = subchannelCode;
        this.facilityClass = facilityClass;
    }

    public int getSubchannelCode()
    {
        return subchannelCode;
    }

    /**
     * @return a new instance, made with the public no-arg constructor of the facility class.
     */
    public Facility createFacility()
    {
        try
        {
            return (Facility)facilityClass.getDeclaredConstructor().newInstance();
        }
        catch (Exception e)
        {
            throw new RuntimeException("Cannot create the facility " + facilityClass.getName() +
                ": " + e);
        }
    }
}
