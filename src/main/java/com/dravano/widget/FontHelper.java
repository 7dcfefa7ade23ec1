/*
 * Picks bundled font files from assets and applies them to text. Whole TextViews, or every
 * TextView under a ViewGroup, get one font chosen from a style code. applyFallbackSpans instead
 * gives each run of a string a font matched to the code point range of its characters. Style codes
 * come from layout attributes or default to 0, and bold/italic flags come from the view's current
 * typeface. Font names map to assets under fonts/, and loaded Typefaces live in a shared static
 * cache, so later requests for a font that loaded once reuse it.
 */
package com.dravano.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravano.text.style.TypefaceSpan;
import com.priberio.mirage.Styleable;

import java.util.Hashtable;
import java.util.Map;

public final class FontHelper {

    // triples of {first code point, last code point, font key}; the key picks the font in applyFallbackSpans
    private static final int[] scriptRanges = {
        0, 62, 0,
        63, 63, 384,
        64, 127, 0,
        161, 265, 0,
        268, 275, 0,
        278, 287, 0,
        290, 293, 0,
        298, 299, 0,
        302, 305, 0,
        308, 311, 0,
        313, 318, 0,
        321, 328, 0,
        332, 357, 0,
        362, 371, 0,
        376, 382, 0,
        399, 399, 0,
        402, 402, 0,
        463, 464, 0,
        477, 477, 0,
        536, 539, 0,
        601, 601, 0,
        700, 700, 0,
        710, 711, 0,
        728, 733, 0,
        769, 769, 0,
        787, 787, 0,
        789, 789, 0,
        806, 806, 0,
        1025, 1036, 0,
        1038, 1103, 0,
        1105, 1116, 0,
        1118, 1119, 0,
        1122, 1123, 0,
        1138, 1141, 0,
        1168, 1181, 0,
        1184, 1189, 0,
        1194, 1195, 0,
        1198, 1203, 0,
        1206, 1211, 0,
        1216, 1216, 0,
        1219, 1220, 0,
        1223, 1224, 0,
        1232, 1247, 0,
        1250, 1259, 0,
        1262, 1269, 0,
        1272, 1273, 0,
        1424, 1535, 1424,
        1536, 1791, 1536,
        1872, 1919, 1536,
        2944, 3071, 2944,
        3584, 3711, 3584,
        4256, 4351, 4256,
        4608, 4991, 4608,
        4992, 5023, 4608,
        8216, 8222, 0,
        8226, 8226, 0,
        8230, 8230, 0,
        8304, 8304, 0,
        8308, 8313, 0,
        8320, 8329, 0,
        8364, 8364, 0,
        8470, 8470, 0,
        8482, 8482, 0,
        8986, 8987, 128512,
        9193, 9203, 128512,
        9728, 9729, 128512,
        9800, 9832, 128512,
        9851, 9983, 128512,
        9984, 10036, 128512,
        10052, 10175, 128512,
        10496, 10623, 128512,
        11008, 11263, 128512,
        11520, 11567, 4256,
        11648, 11743, 4608,
        12336, 12351, 128512,
        12352, 12447, 12352,
        12448, 12543, 12352,
        12951, 12953, 128512,
        19968, 40911, 12352,
        43776, 43823, 4608,
        57379, 57401, 128512,
        64256, 64335, 1424,
        64336, 65023, 1536,
        65136, 65279, 1536,
        65381, 65439, 12352,
        126976, 127023, 128512,
        127344, 127487, 128512,
        127489, 127743, 128512,
        127744, 128511, 128512,
        128512, 128591, 128512,
        128640, 128704, 128512
    };

    /**
     * Pairs of inclusive {first, last} code points; any code point inside one is removed from the
     * text by applyFallbackSpans instead of getting a font.
     */
    private static final int[] variationSelectorRanges = {
        0xfe00, 0xfe0F, // variation selectors
        0xE0100, 0xE01EF // variation selectors supplement
    };

    /**
     * Keyed by the asset path including the fonts/ prefix; Hashtable synchronizes each get and
     * put. Only successful loads are stored, so a missing file is tried again, and logged again,
     * on every request for it.
     */
    private static final Map<String, Typeface> fontCache = new Hashtable<>();
    
    /**
     * One-entry attribute array, so the single value read back sits at index 0 of the TypedArray.
     */
    private static final int[] textStyleAttrs = new int[] {
        android.R.attr.textStyle
    };
    
    /**
     * Returns the cached or freshly loaded Typeface for assets/fonts/pname. If loading throws, it
     * retries with FTR55.otf, which goes through the same cache. If FTR55.otf itself fails, it
     * returns Typeface.SANS_SERIF, which is not cached.
     */
    private static Typeface loadTypeface(Context context, final String pname) {
        if (pname == null) throw new IllegalArgumentException("font file required");
        final String fname = "fonts/" + pname;
        Typeface tf = fontCache.get(fname);
        if (tf != null) {
            return tf; 
        }
        try {
            tf = Typeface.createFromAsset(context.getAssets(), fname);
            fontCache.put(fname, tf);
        } catch (Throwable t) {
            Log.e("FontManager", fname + " font not found : " + t.getMessage(), t);
            // This check ends the recursion: without it, a missing FTR55.otf would call
            // loadTypeface with FTR55.otf forever.
            if ("FTR55.otf".equals(pname)) {
                tf = Typeface.SANS_SERIF;
            } else {
                return loadTypeface(context, "FTR55.otf");
            }
        }
        return tf;
    }

    /**
     * Flags 0 with style NORMAL maps through getLatinFontName to FTR55.otf.
     */
    public static Typeface getDefaultTypeface(Context context) {
        return loadTypefaceForStyle(context, 0, Typeface.NORMAL);
    }

    /**
     * Flags and style map to a file name as in getLatinFontName.
     */
    private static Typeface loadTypefaceForStyle(Context context, int flags, int style) {
        return loadTypeface(context, getLatinFontName(flags, style));
    }

    /**
     * Reads the style code from attrs, which gives 0 when attrs is null, and applies it while
     * keeping the view's current bold/italic bits.
     */
    public static void applyTypefaceFromAttrs(TextView view, AttributeSet attrs) {
        int style = getStyleFromAttrs(view.getContext(), attrs);
        applyStyleToView(view, style);
    }

    /**
     * Takes the flags from the typeface already on the view, so a view that was bold is still
     * flagged bold after the font swap.
     */
    private static void applyStyleToView(TextView view, int style) {
        int flags = getTypefaceStyle(view.getTypeface());
        setTypefaceWithStyle(view, flags, style);
    }

    /**
     * Entry point for callers that already know both the flags and the style code.
     */
    public static void setTextTypeface(TextView view, int flags, int style) {
        setTypefaceWithStyle(view, flags, style);
    }

    /**
     * Only TextViews and ViewGroups are handled; any other view is left as it is. Both paths use
     * style code 0 because no attributes are passed, so each TextView gets the style-0 font with
     * its own flags.
     */
    public static void applyFontToView(View view) {
        if (view instanceof TextView) {
            applyTypefaceFromAttrs((TextView)view, null);
        } else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int style = getStyleFromAttrs(vg.getContext(), null);
            applyStyleToGroup(vg, style);
        }
    }

    /**
     * Walks the tree depth first and recurses into nested groups, so every TextView at any depth
     * gets the same style code combined with its own typeface flags.
     */
    private static void applyStyleToGroup(ViewGroup vg, int style) {
        int s = vg.getChildCount();
        for (int x = 0; x < s; ++x) {
            View child = vg.getChildAt(x);
            if (child instanceof TextView) {
                applyStyleToView((TextView)child, style);
            } else if (child instanceof ViewGroup) {
                applyStyleToGroup((ViewGroup)child, style);
            }
        }
    }

    /**
     * Passing flags as the second argument lets TextView add fake bold or skew when the loaded
     * font lacks that style.
     */
    private static void setTypefaceWithStyle(TextView view, int flags, int style) {
        Context context = view.getContext();
        view.setTypeface(loadTypefaceForStyle(context, flags, style), flags);
    }

    /**
     * Returns the integer at index 0 of the Styleable.MirageTextView array read from attrs. It
     * defaults to 0 when attrs is null or the attribute is unset, and the TypedArray is recycled
     * before returning.
     */
    public static int getStyleFromAttrs(Context ctx, AttributeSet attrs) {
        int style = 0;
        if (attrs != null) {
            TypedArray a = ctx.obtainStyledAttributes(attrs, Styleable.MirageTextView);
            style = a.getInt(0, 0);
            a.recycle();
        }
        return style;
    }

    /**
     * A null typeface counts as style 0, the same value as Typeface.NORMAL.
     */
    public static int getTypefaceStyle(Typeface tf) {
        return tf == null ? 0 : tf.getStyle();
    }

    /**
     * Reads android:textStyle from the context theme when attrs is null and from attrs otherwise,
     * falling back to Typeface.NORMAL in both cases.
     */
    public static int getDefaultStyleAttr(final Context ctx, final AttributeSet attrs) {
        int style = 0;
        if (attrs == null) {
            TypedArray ta = ctx.obtainStyledAttributes(textStyleAttrs);
            style = ta.getInt(0, Typeface.NORMAL);
            ta.recycle();
        } else {
            TypedArray ta = ctx.obtainStyledAttributes(attrs, textStyleAttrs);
            style = ta.getInt(0, Typeface.NORMAL);
            ta.recycle();
        }
        return style;
    }

    /**
     * Deletes variation selectors, matches each remaining code point against scriptRanges, merges
     * neighbours that share a font, then sets one TypefaceSpan per run. Null or empty input comes
     * back unchanged. When cs already is a SpannableStringBuilder, valueOf returns that same
     * object, so the caller's text is edited in place.
     */
    public static CharSequence applyFallbackSpans(final Context context, final CharSequence cs, int flags, int style) {
        if (!TextUtils.isEmpty(cs)) {
            SpannableStringBuilder ssb = SpannableStringBuilder.valueOf(cs);
            
            int e = ssb.length();
            int cpCount = Character.codePointCount(ssb, 0, e);
            
            // One slot per code point; lengths holds char counts, so a code point outside the BMP
            // takes 2.
            int[] lengths = new int[cpCount];
            String[] fonts = new String[cpCount];
            
            int s = 0;
            int pos = 0;
            // pos counts kept code points and i counts chars. i only advances for kept code
            // points, because a deletion shifts the next code point into index i.
            for (int i = 0; i < e; pos++) {
                final int cp = Character.codePointAt(ssb, i);
                final int len = Character.charCount(cp);
                
                // skip over and delete variation selectors
                boolean variation = false;
                final int[] variations = variationSelectorRanges;
                for (int j = 0; j < variations.length; j += 2) {
                    int start = variations[j];
                    int end = variations[j+1];
                    if (start <= cp && cp <= end) {
                        variation = true;
                        break;
                    }
                }
                if (variation) {
                    // The deletion leaves i in place and shrinks the end e. --pos cancels the
                    // loop's pos++, and --cpCount keeps the later loops to filled slots.
                    ssb = ssb.delete(i, i + len);
                    --cpCount;
                    --pos;
                    e -= len;
                } else {
                    
                    lengths[pos] = len;
                    i += len;
                    
                    // The first triple whose inclusive range holds cp wins; with no match, f stays
                    // -1, which no case handles, so the fallback name is used. For example, cp 200
                    // lies in 161..265 and gets key 0, the Latin font. cp 266 falls between 265
                    // and 268, matches nothing and gets the fallback font. cp 63 gets key 384,
                    // which is also the fallback font.
                    int f = -1;
                    final int[] ranges = scriptRanges;
                    for (int r = 0; r < ranges.length; r += 3) {
                        int start = ranges[r];
                        int end = ranges[r+1];
                        if (start <= cp && cp <= end) {
                            f = ranges[r + 2]; // font used
                            break;
                        }
                    }
                    String name = null;
                    switch (f) {
                    // Key 0 uses the same style mapping as the whole-view fonts set by
                    // applyFontToView.
                    case 0x000: name = getLatinFontName(flags, style); break;
                    case 384: name = getFallbackFontName(flags, style); break;
                    case 2944:  // TAMIL
                    {
                        // Every style value yields the same Tamil file.
                        switch (style) {
                        case Typeface.BOLD:
                            name = "DroidSansTamil-Bold.ttf";
                            break;
                        case Typeface.ITALIC:
                            name = "DroidSansTamil-Bold.ttf";
                            break;
                        case Typeface.BOLD_ITALIC:
                            name = "DroidSansTamil-Bold.ttf";
                            break;
                        default:
                            name = "DroidSansTamil-Bold.ttf";
                            break;
                        }
                        break;
                    }
                    case 1424:  // HEBREW
                    {
                        // Style codes -1 and -2 pick the light face, 3 the black face, BOLD and
                        // ITALIC the bold face, and any other value the regular face.
                        switch (style) {
                        case Typeface.BOLD:
                            name = "almoni_dl_aaa_bold.otf";
                            break;
                        case Typeface.ITALIC:
                            name = "almoni_dl_aaa_bold.otf";
                            break;
                        case Typeface.NORMAL:
                            name = "almoni_dl_aaa_regular.otf";
                            break;
                        case -1:
                            name = "almoni_dl_aaa_light.otf";
                            break;
                        case -2:
                            name = "almoni_dl_aaa_light.otf";
                            break;
                        case 3:
                            name = "almoni_dl_aaa_black.otf";
                            break;
                        default:
                            name = "almoni_dl_aaa_regular.otf";
                            break;
                        }
                        break;
                    }
                    case 1536:  // ARABIC
                    {
                        name = "DroidKufi-Regular.ttf";
                        break;
                    }
                    case 3584: name = "DroidSansThai.ttf"; break;
                    case 4256: name = "DroidSansGeorgian.ttf"; break;
                    case 4608: name = "DroidSansEthiopic-Regular.ttf"; break;
                    case 12352:    // JAPANESE
                    {
                        name = "DroidSansJapanese.ttf";
                        break;
                    }
                    // Many separate ranges share key 128512, so all of them end up in the emoji
                    // font; cp 128512 itself takes 2 chars, so its slot length is 2.
                    case 128512: name = "AndroidEmoji.ttf"; break; 
                    }
                    if (name == null) {
                        name = getFallbackFontName(flags, style);   // code points without an entry in scriptRanges
                    }
                    
                    fonts[pos] = name;
                }
            }
            
            // Merging needs at least two entries; with 0 or 1 code point there is nothing to
            // combine.
            if (cpCount >= 2) {
                // re-scan backwards, combining spans of the same font
                int i = cpCount - 2;
                int j = i+1;

                // Walks from the end, adding each slot's length into the one before it when both
                // share a font and zeroing it, so a run's full length collects in its first slot.
                // For fonts A, A, B with lengths 1, 1, 2, the result is 2, 0, 2. == compares
                // references, which matches here because every name is a string literal and Java
                // interns literals.
                String f = fonts[j];
                for (; i >= 0; --i, --j) {
                    String g = fonts[i];
                    if (f == g) {
                        lengths[i] += lengths[j];
                        lengths[j] = 0;
                    }
                    f = g;
                }
            }
            
            pos = 0;
            // s is re-read because deletions shortened the builder, and the nonzero lengths sum to
            // exactly s. pos tracks the char offset; continue on a zero slot still runs ++i and
            // adds 0 to pos.
            s = ssb.length();
            for (int i = 0, len; pos < s; ++i, pos += len) {
                len = lengths[i];
                if (len == 0) {
                    continue;
                }
                
                String name = fonts[i];
                Typeface tf = loadTypeface(context, name);
                
                // SPAN_INCLUSIVE_INCLUSIVE lets text inserted at either edge of a run take the
                // same typeface.
                ssb.setSpan(new TypefaceSpan(tf), pos, pos+len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            return ssb;
        }
        return cs;
    }

    /**
     * Flags 0 with Typeface.NORMAL selects the regular Latin and fallback names.
     */
    public static CharSequence applyFallbackSpans(final Context context, final CharSequence cs) {
        return applyFallbackSpans(context, cs, 0, Typeface.NORMAL);
    }

    /**
     * Only the italic bit changes the result: for style codes -2 through 3 it picks
     * FreeSansBoldOblique.ttf, otherwise FreeSansBold.ttf. Any other style code returns
     * FreeSansBold.ttf whatever the flags.
     */
    private static final String getFallbackFontName(int flags, int style) {
        final boolean bold = ((flags & Typeface.BOLD) != 0);
        final boolean italic = ((flags & Typeface.ITALIC) != 0);

        String fontName = "FreeSansBold.ttf";

        switch (style) {
            case -2:
            case -1:
            case Typeface.NORMAL: {
                if (bold) {
                    fontName = italic ? "FreeSansBoldOblique.ttf" : "FreeSansBold.ttf";
                } else {
                    fontName = italic ? "FreeSansBoldOblique.ttf" : "FreeSansBold.ttf";
                }
                break;
            }
            case Typeface.BOLD:
            case 2:
            case 3: {
                fontName = italic ? "FreeSansBoldOblique.ttf" : "FreeSansBold.ttf";
                break;
            }
        }
        return fontName;
    }

    /**
     * Style codes -2 and -1 give futura_condensed_medium.ttf and every other code gives FTR55.otf;
     * no branch's choice depends on the flags.
     */
    private static final String getLatinFontName(int flags, int style) {
        final boolean bold = ((flags & Typeface.BOLD) != 0);
        final boolean italic = ((flags & Typeface.ITALIC) != 0);
        
        String fontName = "FTR55.otf";

        switch (style) {
        case -2: {
            if (bold) {
                fontName = italic ? "futura_condensed_medium.ttf" : "futura_condensed_medium.ttf";
            } else {
                fontName = italic ? "futura_condensed_medium.ttf" : "futura_condensed_medium.ttf";
            }
            break;
        }
        case -1: {
            if (bold) {
                fontName = italic ? "futura_condensed_medium.ttf" : "futura_condensed_medium.ttf";
            } else {
                fontName = italic ? "futura_condensed_medium.ttf" : "futura_condensed_medium.ttf";
            }
            break;
        }
        case Typeface.NORMAL: {
            if (bold) {
                fontName = italic ? "FTR55.otf" : "FTR55.otf";
            } else {
                fontName = italic ? "FTR55.otf" : "FTR55.otf";
            }
            break;
        }
        case Typeface.BOLD: 
        {
            fontName = italic ? "FTR55.otf" : "FTR55.otf";
            break;
        }
        case 2: 
        {
            fontName = italic ? "FTR55.otf" : "FTR55.otf";
            break;
        }
        case 3: 
        {
            fontName = italic ? "FTR55.otf" : "FTR55.otf";
            break;
        }
        }
        return fontName;
    }
}
