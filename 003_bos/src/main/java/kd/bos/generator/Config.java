package kd.bos.generator;

/**
 * The configuration of a generator key: the number it starts after, its step, the length of the
 * segments it reserves and whether its unused numbers are compensated.
 */
public interface Config {

    String getKey();

    long getInitNumber();

    int getStep();

    long getSegmentLength();

    /**
     * When true, IDGenImpl reports every successful take to the queue.
     */
    boolean isCompensate();

    /**
     * Whether the configuration is already stored. IDGenImpl calls init only when this is false.
     */
    boolean isExist();

    /** Stores the configuration and starts the key's segment at the init number. */
    void init();

    /** Starts the key over at the init number, dropping what is cached. */
    void rebuild();

    void setStep(int step);

    /** Removes the key's configuration, segments and cached state. */
    void clear();

}
