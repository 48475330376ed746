/*
 * Holds one effect's class, its name and an enabled flag that can be changed later; is() compares
 * a given name against the stored one exactly and case-sensitively, and returns false for null.
 */
package dk.obbenia.icesound.effects;

class EffectConfig {
    private  Class<?> klass;
    private String name;
    private boolean enabled;

    public EffectConfig(Class<?> klass, String name, boolean enabled) {
            this.klass= klass;
            this.name= name;
            this.enabled= enabled;
    }

    public boolean is(String name) {
            if (name == null) {
                    return false;
            }
            return name.compareTo(this.name) == 0;
    }
    public boolean getEnabled() {return enabled;}
    public Class<?> getKlass() {return klass;}
    public void setEnabled(boolean enabled) { this.enabled= enabled;}
    
}
