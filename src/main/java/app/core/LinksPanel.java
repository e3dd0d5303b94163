package app.core;

public final class LinksPanel extends EditorPage
{
    static int counterA = 0;
    static int counterB = 1;
    final HomeNavigator browser;
    public final AppContext host;
    final boolean flagged;

    public LinksPanel( final AppContext host, final HomeNavigator browser )
    {
        this.host = host; this.browser = browser;
        flagged = false;
    }

    @Override
    public void resume()
    {
        counterB = ( counterA + 79 ) % 128;

        host.getNetworkClient().sendScreen( decode( false, new int[]{0, 5, 80, 2}, new byte[]{1,1,1,1,1} ).intern() );

        counterB = ( counterA + 119 ) % 128;
    }

    // Scrambled character table for decode()
    private static char[] chars = { 'b', '\u00c4', '\u00aa', '\u00a1', '\u00b8' };

    private static String decode( final boolean reverse, final int[] params, final byte[] oddBits )
    {
        int offset = params[0];
        int length = params[1];
        int delta = params[2];
        int rotation = params[3];
        char[] source = new char[length];
        System.arraycopy( chars, offset, source, 0, length );

        char[] decoded;
        if ( oddBits != null )
        {
            decoded = new char[length];
            char previous = '\u0000';

            for ( int i = 0; i < length; ++i )
            {
                if ( oddBits[i] == 1 )
                {
                    decoded[i] = (char)( ( source[i] << 1 ) + 1 - previous );
                }
                else
                {
                    decoded[i] = (char)( ( source[i] << 1 ) - previous );
                }

                previous = decoded[i];
            }
        }
        else
        {
            decoded = source;
        }

        if ( rotation > 0 )
        {
            char[] copy = new char[length];
            System.arraycopy( decoded, 0, copy, 0, length );
            System.arraycopy( copy, 0, decoded, length - rotation, rotation );
            System.arraycopy( copy, rotation, decoded, 0, length - rotation );
        }

        char[] result;
        if ( reverse )
        {
            result = new char[length];

            for ( int i = 0; i < length; ++i )
            {
                counterA = ( counterB + 59 ) % 128;
                result[i] = decoded[length - i - 1];
                counterA = ( counterB + 109 ) % 128;
            }

            counterA = ( counterB + 57 ) % 128;
        }
        else
        {
            result = decoded;
        }

        if ( delta > 0 )
        {
            counterA = ( counterB + 27 ) % 128;

            for ( int i = 0; i < length; )
            {
                int check = counterB + 83;
                counterA = check % 128;

                if ( check % 2 != 0 )
                {
                    result[i] >>>= params[5];
                    i += 59;
                }
                else
                {
                    result[i] -= delta;
                    i++;
                }
            }
        }

        return new String( result );
    }
}
