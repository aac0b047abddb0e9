/*
 * An mp4parser box of type uuid whose payload is a UTF-8 XML string. The static block packs a
 * fixed UUID into the 16-byte user type, and setXml stores the text. getContentSize and getContent
 * write its UTF-8 bytes, and _parseDetails reads them back. xml must be set, or parsed, before the
 * box is sized or written, because both of those paths dereference it.
 */
package com.dorritix.dualfisheye.mp4;

import com.googlecode.mp4parser.AbstractBox;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Represents a uuid box containing the spherical video header XML.
 */
public class UuidBasedSphericalVideoHeaderBox extends AbstractBox {
  /// UUID user type of this box.
  private static byte[] USER_TYPE = new byte[16];

  private String xml;

  static {
    UUID uuid = UUID.fromString("ffcc8263-f855-4a93-8814-587a02521fdd");
    // ByteBuffer is big-endian by default, so the most significant half fills bytes 0-7 and the
    // least significant half fills bytes 8-15.
    ByteBuffer byteBuffer = ByteBuffer.wrap(USER_TYPE);
    byteBuffer.putLong(uuid.getMostSignificantBits());
    byteBuffer.putLong(uuid.getLeastSignificantBits());
  }

  public UuidBasedSphericalVideoHeaderBox() {
    super("uuid", USER_TYPE);
  }

  public void setXml(String xml) {
    this.xml = xml;
  }

  @Override
  protected long getContentSize() {
    try {
      // Counts UTF-8 bytes rather than chars, so a multibyte character adds more than one to the
      // size.
      return xml.getBytes("UTF-8").length;
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e); // so we won't need any throws anywhere
    }
  }

  @Override
  protected void getContent(ByteBuffer byteBuffer) {
    try {
      byteBuffer.put(xml.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e); // so we won't need any throws anywhere
    }
  }

  @Override
  protected void _parseDetails(ByteBuffer byteBuffer) {
    try {
      // Decodes the buffer's remaining bytes.
      byte[] bytes = new byte[byteBuffer.remaining()];
      byteBuffer.get(bytes);
      xml = new String(bytes, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e); // so we won't need any throws anywhere
    }
  }
}
