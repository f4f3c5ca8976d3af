/*
 * Holds the colours the UI uses: a neutral and a highlight scheme, each a fill colour plus a text
 * colour, and a background colour. It is Parcelable so it can travel in a Bundle; the parcel
 * constructor reads five ints in exactly the order writeToParcel writes them, so both must change
 * together. getDefault hands out one shared instance built by the private constructor.
 */
package com.dalvinex.ver_id.ui;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

public class VerIDTheme implements Parcelable {
    /**
     * Pair of colour ints: a fill colour and the text colour drawn on it.
     */
    public static class ColourScheme {
        private int colour;
        private int textColour;
        public ColourScheme(int colour, int textColour) {
            this.colour = colour;
            this.textColour = textColour;
        }
        public int getColour() {
            return colour;
        }
        public int getTextColour() {
            return textColour;
        }
    }

    private ColourScheme neutralColours;
    private ColourScheme highlightColours;
    private int backgroundColour;

    private VerIDTheme() {
        neutralColours = new ColourScheme(Color.WHITE, Color.BLACK);
        highlightColours = new ColourScheme(Color.GREEN, Color.BLACK);
        // Black at 60% opacity: alpha is (int)(255 × 0.6) = 153 and all colour channels are 0.
        backgroundColour = Color.argb((int)(255 * 0.6f), (int)(255 * 0.0f), (int)(255 * 0.0f), (int)(255 * 0.0f));
    }

    protected VerIDTheme(Parcel in) {
        // Read order is neutral fill, neutral text, highlight fill, highlight text, background.
        neutralColours = new ColourScheme(in.readInt(), in.readInt());
        highlightColours = new ColourScheme(in.readInt(), in.readInt());
        backgroundColour = in.readInt();
    }

    public VerIDTheme(ColourScheme neutralColours, ColourScheme highlightColours, int backgroundColour) {
        this.neutralColours = neutralColours;
        this.highlightColours = highlightColours;
        this.backgroundColour = backgroundColour;
    }

    public static final Creator<VerIDTheme> CREATOR = new Creator<VerIDTheme>() {
        @Override
        public VerIDTheme createFromParcel(Parcel in) {
            return new VerIDTheme(in);
        }

        @Override
        public VerIDTheme[] newArray(int size) {
            return new VerIDTheme[size];
        }
    };

    /**
     * Every caller gets this same instance.
     */
    private static VerIDTheme defaultTheme = new VerIDTheme();

    public static VerIDTheme getDefault() {
        return defaultTheme;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getBackgroundColour() {
        return backgroundColour;
    }

    public ColourScheme getHighlightColours() {
        return highlightColours;
    }

    public ColourScheme getNeutralColours() {
        return neutralColours;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order of the parcel constructor.
        dest.writeInt(neutralColours.colour);
        dest.writeInt(neutralColours.textColour);
        dest.writeInt(highlightColours.colour);
        dest.writeInt(highlightColours.textColour);
        dest.writeInt(backgroundColour);
    }
}
