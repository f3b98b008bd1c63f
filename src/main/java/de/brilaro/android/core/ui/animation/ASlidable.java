package de.brilaro.android.core.ui.animation;

/**
 * A view that slides open and closed, as {@link ASlide} animates it.
 */
public interface ASlidable {
    boolean open();

    boolean close();

    void openClose();

    boolean slidingHadEnded();

    int getSlidePosition();

    boolean isOpenOrOpening();

    boolean isCloseOrClosing();

    void setSlideListener(ASlide.SlideListener listener);

    void setIsChangeVisibility(boolean changeVisibility);

    boolean isClosing();

    boolean isOpening();
}
