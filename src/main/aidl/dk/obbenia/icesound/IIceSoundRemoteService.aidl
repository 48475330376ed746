package dk.obbenia.icesound;

// The bound service's interface to other apps; IceSoundRemoteService implements it.
interface IIceSoundRemoteService {
    int getMode();
    int setMode(int mode);
    int getPath();
    int setPath(int path);
    int setModeAndPath(int mode, int path);
    int setFreqBandandGain(int band, float gain, float enable, float q);
    int setDialogEnhancerLevel(float levelDB, float enable);
    int setSmartBassLevel(float levelDB, float enable);
    int setSmartTrebleLevel(float levelDB, float enable);
    int setLoudnessLevel(float levelDB);
    float getFreqBandandGain(int band);
    float getDialogEnhancerLevel();
    float getSmartBassLevel();
    float getSmartTrebleLevel();
    float getLoudnessLevel();
}
