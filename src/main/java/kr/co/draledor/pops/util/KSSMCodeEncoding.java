/*
 * Encodes Unicode text into KSSM bytes one code point at a time, choosing the output form by the
 * Unicode block the code point falls in. Printable ASCII becomes one byte, Latin-1 Supplement two
 * bytes led by 0xFE, and Hangul syllables and jamo two bytes built from the chosung, jungsung and
 * jongsung tables or taken from the compatibility jamo table. Code points listed in the symbol
 * table become three bytes led by 0xFF, and anything else becomes a single '?' byte. The string
 * method walks the code points, calls the single code point method for each and concatenates the
 * results in order.
 */
package kr.co.draledor.pops.util;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class KSSMCodeEncoding
{
    public static final String TAG = "KSSMCodeEncoding";

    /**
     * 51 matches the length of KSSM_JAMO_MAP_TABLE; the compatibility jamo branch accepts only
     * indexes 0 to 50.
     */
    private static final int MAX_KSC5601_JAMO_COUNT = 51;       // 한글 호환 자모 개수
    private static final int MAX_KSC5601_HANGUL_COUNT = 2350;   // 일반적으로 사용하는 KSC5601 한글 개수

    /**
     * 한글 호환 자모(0x3131 ~ 0x3163) 문자를 KSSM 코드로 변환하기 위해 필요한 테이블 데이터 이다.
     * 각 값은 2바이트 KSSM 코드이다.
     */
    private static int KSSM_JAMO_MAP_TABLE[] =
            {
                    0x8841, 0x8C41, 0x8444, 0x9041, 0x8446, 0x8447,
                    0x9441, 0x9841, 0x9C41, 0x844A, 0x844B, 0x844C,
                    0x844D, 0x844E, 0x844F, 0x8450, 0xA041, 0xA441,
                    0xA841, 0x8454, 0xAC41, 0xB041, 0xB441, 0xB841,
                    0xBC41, 0xC041, 0xC441, 0xC841, 0xCC41, 0xD041,
                    0x8461, 0x8481, 0x84A1, 0x84C1, 0x84E1, 0x8541,
                    0x8561, 0x8581, 0x85A1, 0x85C1, 0x85E1, 0x8641,
                    0x8661, 0x8681, 0x86A1, 0x86C1, 0x86E1, 0x8741,
                    0x8761, 0x8781, 0x87A1
            };

    // 한글 유니코드를 KSSM 조합형 코드로 변환할 때 사용하는 초성/중성/종성 코드 테이블이다.
    // 각 테이블의 0번 인덱스는 채움 코드이다.
    private static int[] KSSM_CHOSUNG_TABLE =
            {
                    1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
                    11, 12, 13, 14, 15, 16, 17, 18, 19, 20
            };

    /**
     * 22 entries: index 0, then one entry for each of the 21 vowels in Unicode order.
     */
    private static int[] KSSM_JUNGSUNG_TABLE =
            {
                    2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14,
                    15, 18, 19, 20, 21, 22, 23, 26, 27, 28, 29
            };

    /**
     * 28 entries, so idx % 28 indexes it directly; index 0 also serves syllables that have no
     * final consonant.
     */
    private static int[] KSSM_JONGSUNG_TABLE =
            {
                    1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
                    15, 16, 17, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29
            };

    //******************* special symbols var *********************************
    private static int [] CUSTOM_SYMBOL_TABLE =
            {
                    0,
                    0x2665, //'♥'
                    0x2606, //'☆'
                    0x2299, //'⊙'
                    0x266C, //'♬'
                    0x25CB, //'○'
                    0x25CF, //'●'
                    0x2022, //'•'
                    0x300C, //'「'
                    0x300D, //'」'
                    0x201C, //'“'
                    0x201D, //'”'
                    0x25D0, //'◐'
                    0x2018, //'‘'
                    0x2019, //'’'
                    0x25D1, //'◑'
                    0x2669, //'♩'
                    0x266A, //'♪'
                    0x2668, //'♨'
                    0x2640, //'♀'
                    0x2642, //'♂'
                    0x260E, //'☎'
                    0x261E, //'☞'
                    0x261C, //'☜'
                    0xFFE6, //'￦'
                    0x2260, //'≠'
                    0x203B, //'※'
                    0x20AC, //'€'
                    0x2252, //'≒'
                    0x2664, //'♤'
                    0x2660, //'♠'
                    0x2605, //'★'
                    0x25C7, //'◇'
                    0x25C6, //'◆'
                    0x25A1, //'□'
                    0x25A0, //'■'
                    0x25B3, //'△'
                    0x25C1, //'◁'
                    0x25C0, //'◀'
                    0x25B2, //'▲'
                    0x25B7, //'▷'
                    0x25B6, //'▶'
                    0x25BC, //'▼'
                    0x2667, //'♧'
                    0x2663, //'♣'
                    0x2207, //'∇'
                    0x2661, //'♡'
                    0x20A9, //'₩'
                    0x2025  //'‥'
            };

    /**
     * 전달 받은 유니코드 한글이 KSSM 문자 코드로 변환 한다.<br>
     * 유니코드를 변환할 수 없는 경우 '?' (0x3F) 로 반환 한다.
     *
     * @param parseCode 16진수 유니코드 한글 표현 코드
     * @return 변환된 KSSM 16진수 코드 바이트 배열 데이터
     */
    public static byte[] UnicodeToKSSM(int parseCode)
    {
        byte[] result = null;

        // Control characters below 0x20 are outside this range and go on to the symbol lookup.
        if(0x0020 <= parseCode && parseCode <= 0x007F)  // Basic Latin
        {
            result = new byte[1];
            result[0] = (byte) (parseCode & 0x00FF);
        }
        else if(0x00A0 <= parseCode && parseCode <= 0x00FF) // Latin-1 Supplement
        {
            result = new byte[2];
            result[0] = (byte) 0xFE;
            result[1] = (byte) (parseCode & 0x00FF);
        }
        else if(0xAC00 <= parseCode && parseCode <= 0xD7AF) // Hangul Syllables
        {
            // Example: '각' (0xAC01) gives idx 1, so chosung 1, jungsung 1 and jongsung 1.
            int idx = parseCode - 0xAC00;

            // 한 초성당 21 중성 * 28 종성 = 588 글자
            int chosung = idx / 588 + 1;
            int jungsung = (idx % 588) / 28 + 1;
            int jongsung = idx % 28;

            int unicodeBuf = 0;

            // Bit 15 is set, chosung goes in bits 10 to 14, jungsung in bits 5 to 9 and jongsung
            // in bits 0 to 4. For '가' (0xAC00) the table values are 2, 3 and 1, so 0x8000 | 0x800
            // | 0x60 | 0x1 = 0x8861, written high byte first as 0x88, 0x61.
            unicodeBuf = 0x8000;
            unicodeBuf |= (KSSM_CHOSUNG_TABLE[chosung] << 10);
            unicodeBuf |= (KSSM_JUNGSUNG_TABLE[jungsung] << 5);
            unicodeBuf |= (KSSM_JONGSUNG_TABLE[jongsung]);
            result = new byte[2];
            result[0] = (byte) ((unicodeBuf & 0xFF00) >> 8);
            result[1] = (byte) (unicodeBuf & 0x00FF);
        }
        else if(0x1100 <= parseCode && parseCode <= 0x11FF) // Hangul Jamo
        {
            int idx = parseCode - 0x1100;

            // Indexes 0 to 18 are the 19 leading consonants U+1100 to U+1112, each encoded alone
            // with fill codes for vowel and final; idx + 1 is used because table index 0 is the
            // fill code.
            if(0 <= idx && idx <= 18)
            {
                int unicodeBuf = 0;

                unicodeBuf = 0x8000;
                unicodeBuf |= (KSSM_CHOSUNG_TABLE[(idx + 1)] << 10);
                unicodeBuf |= (KSSM_JUNGSUNG_TABLE[0] << 5);
                unicodeBuf |= (KSSM_JONGSUNG_TABLE[0]);
                result = new byte[2];
                result[0] = (byte) ((unicodeBuf & 0xFF00) >> 8);
                result[1] = (byte) (unicodeBuf & 0x00FF);
            }
            else if(97 <= idx && idx <= 117)
            {
                int unicodeBuf = 0;

                unicodeBuf = 0x8000;
                unicodeBuf |= (KSSM_CHOSUNG_TABLE[0] << 10);
                unicodeBuf |= (KSSM_JUNGSUNG_TABLE[(idx - 97 + 1)] << 5);
                unicodeBuf |= (KSSM_JONGSUNG_TABLE[0]);
                result = new byte[2];
                result[0] = (byte) ((unicodeBuf & 0xFF00) >> 8);
                result[1] = (byte) (unicodeBuf & 0x00FF);
            }
            else if(168 <= idx && idx <= 194)
            {
                int unicodeBuf = 0;

                unicodeBuf = 0x8000;
                unicodeBuf |= (KSSM_CHOSUNG_TABLE[0] << 10);
                unicodeBuf |= (KSSM_JUNGSUNG_TABLE[0] << 5);
                unicodeBuf |= (KSSM_JONGSUNG_TABLE[(idx - 168 + 1)]);
                result = new byte[2];
                result[0] = (byte) ((unicodeBuf & 0xFF00) >> 8);
                result[1] = (byte) (unicodeBuf & 0x00FF);
            }
            else if(0x00009E == idx)
            {
                result = new byte[3];
                result[0] = (byte) 0xFF;
                result[1] = (byte) 0x20;
                result[2] = (byte) 0x22;
            }
            else if(0x0000A2 == idx)
            {
                result = new byte[3];
                result[0] = (byte) 0xFF;
                result[1] = (byte) 0x20;
                result[2] = (byte) 0x25;
            }
            else
            {
                result = new byte[1];
                result[0] = (byte) 0x3F;    //'?'
            }
        }
        else if(0x3130 <= parseCode && parseCode <= 0x318F) // Hangul Compatibility Jamo
        {
            // The index is counted from 0x3131 although the range starts at 0x3130, so U+3130
            // gives -1 and, like anything past U+3163, becomes '?'.
            int idx = parseCode - 0x3131;

            if(0 <= idx && idx <= 50)
            {
                int unicodeBuf = KSSM_JAMO_MAP_TABLE[idx];
                result = new byte[2];
                result[0] = (byte) ((unicodeBuf & 0xFF00) >> 8);
                result[1] = (byte) (unicodeBuf & 0x00FF);
            }
            else
            {
                result = new byte[1];
                result[0] = (byte) 0x3F;    //'?'
            }
        }
        else
        {
            // 등록된 특수 기호는 0xFF 접두어가 붙은 3바이트 코드로 변환한다.

            boolean isWrite = false;

            // UNICODE 기호를 KSSM 특수 기호 바이트 배열로 변환 한다.
            for(int symbolIndex = 0; symbolIndex < CUSTOM_SYMBOL_TABLE.length; ++symbolIndex)
            {
                // Linear search of the symbol table; a match writes 0xFF followed by the code
                // point's high and low bytes, e.g. '♥' (U+2665) becomes 0xFF, 0x26, 0x65.
                if(parseCode == CUSTOM_SYMBOL_TABLE[symbolIndex])
                {
                    int resultCode = 0x00FF0000;
                    resultCode |= (0x0000FFFF & parseCode);

                    result = new byte[3];
                    result[0] = (byte) ((resultCode & 0x00FF0000) >> 16);
                    result[1] = (byte) ((resultCode & 0x0000FF00) >> 8);
                    result[2] = (byte) (resultCode & 0x000000FF);

                    isWrite = true;

                    break;
                }
            }

            // 위의 모든 조건에 해당하지 않을경우 '?'로 처리 한다.
            if(!isWrite)
            {
                result = new byte[1];
                result[0] = (byte) 0x3F;    //'?'
            }
        }

        return result;
    }

    /**
     * 전달 받은 유니코드 한글 문자열을 KSSM 인코딩 된 문자열로 변환해 준다.<br>
     *
     * @param uniStr 문자열로 구성된 한글
     * @return 변환된 KSSM 16진수 코드 바이트 배열 데이터
     */
    public static byte[] UnicodeToKSSM(String uniStr)
    {
        byte[] result = null;

        // Null or empty input returns null, not an empty array.
        if(uniStr != null && !TextUtils.isEmpty(uniStr))
        {
            ByteArrayOutputStream writer = null;

            try
            {
                writer = new ByteArrayOutputStream();

                for(int index = 0; index < uniStr.length(); ++index)
                {
                    // codePointAt reads a whole surrogate pair as one code point; such code points
                    // fall in no branch and each yields a single '?'.
                    int parseCode = uniStr.codePointAt(index);
                    // A character outside the basic plane takes two chars; its second is skipped.
                    index += Character.charCount(parseCode) - 1;

                    byte[] temp = UnicodeToKSSM(parseCode);

                    // Results are appended in input order, so the output holds one, two or three
                    // bytes per code point; "A가" gives 0x41, 0x88, 0x61.
                    if(temp != null)
                    {
                        try
                        {
                            if(temp.length > 0)
                                writer.write(temp);
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                result = writer.toByteArray();
            }
            finally
            {
                if(writer != null)
                {
                    try
                    {
                        writer.close();
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        return result;
    }

}
