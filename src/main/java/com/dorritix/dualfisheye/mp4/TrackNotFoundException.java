/*
 * Checked exception that only carries a message string, handed to Exception.
 */
package com.dorritix.dualfisheye.mp4;

public class TrackNotFoundException extends Exception {
  public TrackNotFoundException(String message) {
    super(message);
  }
}
