/*
 * Source of image data that registers consumers and delivers pixels to them on request.
 */
package anubis.awt.image;

public interface ImageProducer {

  void addConsumer(ImageConsumer ic);

  boolean isConsumer(ImageConsumer ic);

  void removeConsumer(ImageConsumer ic);

  void requestTopDownLeftRightResend(ImageConsumer ic);

  void startProduction(ImageConsumer ic);
}
