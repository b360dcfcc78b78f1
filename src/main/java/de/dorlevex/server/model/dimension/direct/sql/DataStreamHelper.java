package de.dorlevex.server.model.dimension.direct.sql;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Shared tagged value format: one tag byte, then the value. writeValue and readValue must keep the
 * same tag numbers, because stored keys are read back through readValue.
 */
class DataStreamHelper {

  /**
   * Schreibt einen Wert serialisiert in einen DataStream.
   * <p>
   * Erlaubte Typen sind String, Long, Integer, Double, Float, Boolean und Date.
   * 
   * @param out
   *          Stream, in den geschrieben wird.
   * @param value
   *          Zu serialisierender Wert (String, Long, Integer, Double, Float,
   *          Boolean, Date oder null).
   * @throws IOException
   *           Falls der Stream defekt ist oder falls der Wertetyp nicht erlaubt
   *           ist.
   */
  protected static void writeValue(
      final DataOutputStream out,
      final Object value) throws IOException {
    if ( value == null ) {
      out.writeByte( 0 );
    } else if ( value instanceof String ) {
      out.writeByte( 1 );
      // writeUTF throws a UTFDataFormatException if the modified UTF-8 form of the string is
      // longer than 65535 bytes.
      out.writeUTF( value.toString() );
    } else if ( value instanceof Long || value instanceof Integer ) {
      out.writeByte( 2 );
      out.writeLong( ( (Number) value ).longValue() );
    } else if ( value instanceof Double || value instanceof Float ) {
      out.writeByte( 3 );
      out.writeDouble( ( (Number) value ).doubleValue() );
    } else if ( value instanceof Boolean ) {
      out.writeByte( 4 );
      out.writeBoolean( ( (Boolean) value ).booleanValue() );
    } else if ( value instanceof Date ) {
      out.writeByte( 5 );
      // A Date is stored as epoch milliseconds, so only millisecond precision is kept.
      out.writeLong( ( (Date) value ).getTime() );
    } else {
      throw new IOException( "Unable to encode attribute-type "
        + value.getClass().getName() );
    }
  }

  /**
   * Liest einen Wert aus einem DataInputStream.
   * 
   * @param in
   *          DataInputStream, aus dem gelesen wird.
   * @return Wert (String, Long, Double, Boolean oder Date).
   * @throws IOException
   *           Falls der Stream defekt ist (EOF) oder falls der Wertetyp nicht
   *           erlaubt ist.
   */
  protected static Object readValue(final DataInputStream in) throws IOException {
    // At end of stream readByte throws EOFException. SqlKey.decode relies on this to detect the
    // end of its records.
    final byte type = in.readByte();

    switch ( type ) {
      case 0: // null
        return null;
      case 1: // String
        return in.readUTF();
      case 2: // Long
        return new Long( in.readLong() );
      case 3: // Double
        return new Double( in.readDouble() );
      case 4: // Boolean
        return new Boolean( in.readBoolean() );
      case 5: // Date
        return new Date( in.readLong() );
      default:
        throw new IOException( "Unable to decode attribute-type " + type );
    }
  }
}
