/*
 * An EventBus event type; subscribers react to its posting.
 */
package com.devlomi.quransound.events;

/**
 * Posted with the reciter's image url when a reciter row is opened.
 */
public class ImageUrlEvent {
    public ImageUrlEvent(String imageUrl) {
    }
}
