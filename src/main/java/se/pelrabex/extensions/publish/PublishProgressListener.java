package se.pelrabex.extensions.publish;

/** Sink for the progress of a publication. */
public interface PublishProgressListener {

    void setMessage(String message);

    void setProgress(int done, int total);
}
