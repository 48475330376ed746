/*
 * Defines an effect that registers under a fixed UUID and the NULL id and ignores every parameter
 * definition line it is handed.
 */
package dk.obbenia.icesound.effects;

import dk.obbenia.icesound.config.Config;
import dk.obbenia.icesound.util.Logger;

import java.util.UUID;

public class IceEffectNull
extends IceEffectBase
{
   public IceEffectNull(Logger logger, Config config)
   {
      super(logger, config, UUID.fromString("cee831e0-52c7-11e3-8f96-0800200c9a66"), IceEffect.Id.NULL);
   }

   /**
    * Leaving the tokens unread means lines sent here change nothing in this effect.
    */
   @Override
   public void parseParamDef(String[] tokens)
   {
      // do nothing
   }
}
