/*
 * Loads parameter definitions at construction: it tries parameters.def in the app's private files,
 * then the copy in the bundled assets, and feeds each usable line to an IceParamMappingEffects
 * built with the service's logger and config. Lines are space-separated tokens whose second token
 * is a numeric effect id, while empty lines and those starting with # or ; are skipped. A source
 * returning -1 falls through to the next, but lines parsed before the error have already reached
 * the effects, so the fallback read hands those definitions over a second time.
 */
package dk.obbenia.icesound.mapping;

import android.content.Context;

import dk.obbenia.icesound.IceSoundService;
import dk.obbenia.icesound.effects.IceEffect;
import dk.obbenia.icesound.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class IceParamMappingsReader
{
    private       Logger                logger;
    private       boolean               verboseLog  = false;
    private       Context               context;
    private IceParamMappingEffects iceParamMappingEffects;

    public IceParamMappingsReader(IceSoundService iceSoundService)
    {
        context = iceSoundService.getApplicationContext();
        logger  = iceSoundService.getLogger();
        // The effects must exist before readParameterDefinitions runs, since every parsed line is
        // handed straight to them.
        iceParamMappingEffects = new IceParamMappingEffects(logger, iceSoundService.getConfig());
        logger.v(verboseLog, "Reading parameter definitions");
        // The count is only logged; a -1 from both sources still leaves the effects with whatever
        // lines reached them.
        int parameterCount = readParameterDefinitions();
        logger.v(verboseLog, "Read " + parameterCount + " parameters");
    }

    /**
     * Returns the number of definition lines handed to the effects, or -1 on a read error, a
     * non-numeric effect id or a line without one; lines before the error have already been parsed.
     */
    private int readParameterDefinitions(InputStream stream)
    {
        try
        {
            int parameterCount = 0;
            // Naming UTF-8 keeps decoding independent of the platform's default charset.
            InputStreamReader inputStreamReader = new InputStreamReader(stream, Charset.forName("UTF-8"));
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            String line;
            while((line = bufferedReader.readLine()) != null)
            {
                if(line.isEmpty())
                {
                    // Skip empty lines
                    continue;
                }
                char first = line.charAt(0);
                if(first == '#' || first == ';')
                {
                    // Skip the comment line
                    continue;
                }
                // Example: "12 3 0.5" gives ["12","3","0.5"], so args[1] is 3; a one-token line
                // throws ArrayIndexOutOfBoundsException, and a doubled space leaves an empty token
                // that parseInt rejects, both caught below.
                String args[] = line.split(" ");
                IceEffect.Id effectId = IceEffect.Id.toId(Integer.parseInt(args[1]));
                iceParamMappingEffects.parse(effectId, args);
                // Counts lines handed on, not how many the effects accepted.
                parameterCount += 1;
            }
            return parameterCount;
        }
        catch (IOException ex)
        {
            logger.e("IOException read parameter definition", ex);
        }
        catch (NumberFormatException | ArrayIndexOutOfBoundsException ex)
        {
            logger.e(ex);
        }
        // Reached only through one of the catch blocks.
        return -1;
    }

    private int readParameterDefinitions()
    {
        logger.v(verboseLog, "Trying to read from parameters.def");
        // Try-with-resources closes the stream on every path; a missing file throws an
        // IOException, which falls through to the assets copy.
        try (InputStream inputStream = context.openFileInput("parameters.def"))
        {
            int result = readParameterDefinitions(inputStream);
            logger.v("Read parameters from files/parameters.def");
            // A parse error yields -1 even though the file opened, so the assets copy is tried
            // next.
            if(result >= 0)
            {
                return result;
            }
        }
        catch (IOException ex)
        {
            logger.v(verboseLog, "IOException in readParameterDefinitions", ex);
        }
        logger.v(verboseLog, "Trying to read from assets parameters.def");
        try (InputStream inputStream = context.getAssets().open("parameters.def"))
        {
            int result = readParameterDefinitions(inputStream);
            logger.v("Read parameters from assets/parameters.def");
            if(result >= 0)
            {
                return result;
            }
        }
        catch (IOException ex)
        {
            logger.v(verboseLog, "IOException in readParameterDefinitions", ex);
        }
        // Both sources failed to open or parse.
        return -1;
    }
}
