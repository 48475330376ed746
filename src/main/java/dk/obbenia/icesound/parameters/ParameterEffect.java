/*
 * Collects id/value pairs for one effect and packs them into a little-endian buffer holding an int
 * id followed by a float value for each pair. apply rebuilds the buffer when add has changed the
 * list since the last build, then hands this object to the effect's applySetting, which can read
 * the packed bytes through getParameters. Before the first apply, getParameters returns an empty
 * array.
 */
package dk.obbenia.icesound.parameters;

import dk.obbenia.icesound.effects.IceEffect;
import dk.obbenia.icesound.effects.IceEffectBase;
import dk.obbenia.icesound.util.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

public class ParameterEffect
{
    private Logger                  logger;
    private ArrayList<Param>        params          = new ArrayList<>();
    private IceEffect.Id            effectId;
    private ByteBuffer              byteBuffer;
    private boolean                 isByteBufferCurrent = false;

    public ParameterEffect(Logger logger, IceEffect.Id effectId)
    {
        this.logger   = logger;
        this.effectId = effectId;
    }

    public boolean is(IceEffect.Id effectId)  { return effectId == this.effectId; }
    public IceEffect.Id getEffectId()         { return effectId; }

    private void updateByteBuffer()
    {
        // 2 x 4 (int and float) bytes for each parameter
        byteBuffer = ByteBuffer.allocate(params.size() * 8);
        // Example: three params allocate 24 bytes, and pair i starts at byte 8*i.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        for(Param param : params)
        {
            // A negative id is logged and skipped; getParameters leaves out its unused 8 bytes.
            param.encode(logger, byteBuffer);
        }
        isByteBufferCurrent = true;
    }

    public void    add(int id, float value)
    {
        params.add(new Param(id, value));
        // Marks the buffer stale so the next apply re-encodes every pair.
        isByteBufferCurrent = false;
    }

    public boolean apply(IceEffectBase iceEffect)
    {
        if(byteBuffer == null || !isByteBufferCurrent)
        {
            updateByteBuffer();
        }
        // updateByteBuffer always allocates, so the buffer is non-null here and apply returns
        // applySetting's result.
        if(byteBuffer != null)
        {
            return iceEffect.applySetting(this);
        }
        return false;
    }

    public byte[]  getParameters()
    {
        if(byteBuffer == null)
        {
            return new byte[0];
        }
        // Copies only the bytes written so far into a new array, leaving the buffer's backing
        // array out of callers' reach.
        return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //  P a r a m
    ////////////////////////////////////////////////////////////////////////////////////////
    private class Param {
        private int   id;
        private float value;

        public Param(int id, float value)
        {
            this.id    = id;
            this.value = value;
        }
        /**
         * Writes 8 bytes, the id then the value, using the buffer's little-endian order.
         */
        public void encode(Logger logger, ByteBuffer byteBuffer)
        {
            if(id >= 0)
            {
                byteBuffer.putInt(id);
                byteBuffer.putFloat(value);
            }
            else
            {
                logger.e("Unknown parameter id: " + id);
            }
        }
    }
}
