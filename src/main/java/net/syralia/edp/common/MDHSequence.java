package net.syralia.edp.common;

/**
 * The sequence numbers of the requests of one MDH connection. A device that got no answer to a
 * request sends it again under the same number, and must not have its messages taken twice.
 */
public class MDHSequence {

    private boolean numbered = false;
    private int last;

    /**
     * Records seq as the number of the latest request.
     *
     * @return false when seq is the number of the latest request, that is, the request is
     *         repeated.
     */
    public synchronized boolean next(int seq) {
        if (numbered && seq == last)
            return false;
        numbered = true;
        last = seq;
        return true;
    }
}
