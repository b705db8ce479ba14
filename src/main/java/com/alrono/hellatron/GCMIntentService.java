/*
 * Subclasses the activations GCM intent service, adding and overriding nothing.
 */
package com.alrono.hellatron;

public class GCMIntentService extends com.alrono.activations.GCMIntentService {
}
