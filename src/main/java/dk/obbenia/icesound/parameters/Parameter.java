/*
 * Holds one parameter as an int id, a float value and a status, and converts it to and from a text
 * form of two tokens separated by a single space.
 */
package dk.obbenia.icesound.parameters;

import java.util.Locale;

public class Parameter
{
    private int   id;
    private int   status;
    private float value;

    public Parameter(int id)
    {
        this.id     = id;
        // Both constructors start status at -1; only setStatus changes it.
        this.status = -1;
        this.value  = 0;
    }
    public Parameter(int id, float value)
    {
        this.id     = id;
        this.status = -1;
        this.value  = value;
    }
    public int getId     ()      { return id;     }
    public int getStatus ()      { return status; }
    public float getValue()      { return value;  }
    public void setId    (int id)     { this.id     = id;     }
    public void setStatus(int status) { this.status = status; }
    public void setValue(float value) { this.value  = value;  }

    public String convertToString()
    {
        // Locale.US keeps the decimal point a dot, and %s prints the boxed float through
        // Float.toString, so id 7 with value 0.5 gives "7 0.5".
        return String.format(Locale.US, "%d %s", id, value);
    }

    /**
     * Returns null for fewer than two tokens or an unparseable number; tokens after the second are
     * ignored and the result's status is -1.
     */
    public static Parameter convertFromString(String string)
    {
        String args[] = string.split(" ");
        try
        {
            if(args.length >= 2)
            {
                int   id    = Integer.parseInt(args[0]);
                float value = Float.parseFloat(args[1]);
                return new Parameter(id, value);
            }
        }
        catch (NumberFormatException ex)
        {
        }
        return null;
    }
    public String debugString()
    {
        return "id=" + id + ", status=" + status + ", value=" + value;
    }
}
