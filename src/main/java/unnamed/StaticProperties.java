package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public abstract class StaticProperties extends Hashtable {

    /**
     * Set by a subclass; while it is null getInstance throws IllegalStateException and load fails
     * with ActivationException.
     */
    protected static StaticProperties instance;

    public static StaticProperties getInstance()
    {
        if (StaticProperties.instance == null) {
            throw new IllegalStateException("AbstractStaticProperties not initialized");
        }
        return StaticProperties.instance;
    }

    private void parseLine(byte[] data, int size)
    {
        // Lines are capped at the 640-byte buffer size.
        if (size > 640) {
            size = 640;
        }

        String s;
        try
        {
            s = new String(data, 0, size, "UTF-8");
        }
        catch (Exception ex)
        {
            // If UTF-8 decoding fails, the platform default charset is used instead.
            s = new String(data, 0, size);
        }

        s = s.trim();

        // Blank lines and lines whose trimmed text starts with '#' are skipped, including a line
        // that begins with an escaped '#', since load has already turned it into a plain '#'.
        if ((s.length() != 0) && (s.charAt(0) != '#'))
        {
            int position = s.indexOf('=');

            // A non-empty line with no '=' throws IllegalArgumentException, which load reports as
            // ActivationException.
            if (position == -1) {
                throw new IllegalArgumentException();
            }
            // The split is at the first '=', so the value may contain further '=' characters; both
            // sides are trimmed.
            String name = s.substring(0, position).trim();
            s = s.substring(position + 1).trim();

            // Decode \\uXXXX escapes; a malformed escape stops decoding and is kept as read
            final StringBuffer buffer = new StringBuffer();
            while (true) {
                position = s.indexOf("\\u");
                if (position != -1)
                {
                    buffer.append(s.substring(0, position));

                    try
                    {
                        buffer.append((char) Integer
                                .parseInt(s.substring(position + 2, position + 6), 16));
                    }
                    catch (StringIndexOutOfBoundsException e) {
                        buffer.append(s.substring(position));
                        break;
                    }
                    catch (NumberFormatException e) {
                        buffer.append(s.substring(position));
                        break;
                    }

                    s = s.substring(position + 6);
                } else
                {
                    buffer.append(s);
                }

                if (position == -1) {
                    break;
                }
            }
            // A repeated name replaces the earlier value.
            put(name, buffer.toString());
        }
    }

    public static void load() throws ActivationException
    {
        InputStream stream = null;
        try
        {
            stream = StaticProperties.instance.openStream();
            final StaticProperties props = StaticProperties.instance;
            final byte[] buffer = new byte[640];
            int index = 0;

            while(true) {
                int value = stream.read();
                // CR and LF both end a line, so a CRLF pair yields an extra empty line that
                // parseLine skips.
                if (value == -1 || value == 13 || value == 10) {
                    props.parseLine(buffer, index);
                    index = 0;
                    if (value == -1) break;
                    continue;
                }

                // A full buffer is flushed as a line of its own and the rest goes on as a new
                // line, which then needs its own '='.
                if (index >= 640) {
                    props.parseLine(buffer, index);
                    index = 0;
                }

                // An unescaped '#' discards the rest of the physical line and keeps what came
                // before, so "a=b#c" stores b under a.
                if (value == 35)
                {
                    do {
                        value = stream.read();
                    } while (value != -1 && value != 13 && value != 10);

                    props.parseLine(buffer, index);
                    index = 0;
                    continue;
                }
                // Escapes are decoded only while at least two buffer bytes remain; past that a
                // backslash is stored as a plain byte.
                if (value == 92 && index < 638)
                {
                    boolean escaped;
                    switch (value = stream.read()) {

                        case 35:
                            buffer[index] = 35;
                            escaped = true;
                            break;

                        // \n, \r and \t become the control bytes 10, 13 and 9; \# and \\ become
                        // their literal characters.
                        case 110:
                            buffer[index] = 10;
                            escaped = true;
                            break;

                        case 114:
                            buffer[index] = 13;
                            escaped = true;
                            break;

                        case 92:
                            buffer[index] = 92;
                            escaped = true;
                            break;

                        case 116:
                            buffer[index] = 9;
                            escaped = true;
                            break;

                        case 117:
                            if (index < 634) {
                                buffer[index] = 92;
                                buffer[++index] = 117;
                                stream.read(buffer, ++index, 4);
                                index += 3;
                            }
                            escaped = true;
                            break;

                        // An unrecognised escape drops both the backslash and the byte after it.
                        default:
                            escaped = false;
                            break;
                    }
                    // A backslash at the end of the stream drops the pending line
                    if (value == -1) break;
                    if (!escaped) continue;
                    ++index;
                    continue;
                }

                buffer[index++] = (byte) value;
            }
        }
        catch (Exception ex)
        {
            // Any failure, including a missing instance, is wrapped in ActivationException.
            throw new ActivationException("An internal error occured", ex);
        }
        finally
        {
            if (stream != null) {
                try {
                    // Close errors are ignored so they cannot replace the result or the original
                    // failure.
                    stream.close();
                }
                catch (IOException ex2) {
                    // ignore
                }
            }
        }
    }

    protected abstract InputStream openStream() throws ActivationException;

    public static String getProperty(final String name) {
        // Returns null for an unknown name.
        return (String) getInstance().get(name);
    }

}
