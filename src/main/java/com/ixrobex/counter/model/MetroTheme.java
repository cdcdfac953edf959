/*
 * Holds a user theme made of a background type and an index into ACCENT_COLORS, and turns both
 * into colour ints for the UI. Only those two fields are written to the "theme" private file by
 * Java serialization and read back by loadFromFile. Loading falls back to a new random vibrant
 * theme, which is saved straight away, whenever reading fails or the stored theme uses an image
 * background. A background bitmap is kept in a static field shared by all instances.
 */
package com.ixrobex.counter.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MetroTheme implements Serializable{


    /**
     * Values for backgroundType; the adapter switches text and icon colours on these.
     */
    public static final int BACKGROUND_VIBRANT = 0;
    public static final int BACKGROUND_DARK = 1;
    public static final int BACKGROUND_IMAGE = 2;
    public static final int BACKGROUND_LIGHT = 3;


    /**
     * Together with accentIndex, the only state that serialization writes; static fields are not
     * part of it.
     */
    private int backgroundType;
    private int accentIndex;

    /**
     * Static, so a single bitmap is shared by every theme and is never serialized.
     */
    public static transient Bitmap backgroundImage;
    public static transient int randomAccentIndex;


    public static final String[] ACCENT_COLORS = {"#2ca02c", "#397F39", "#62A062", "#00aa88", "#008080", "#0088aa", "#00aad4", "#00647D", "#7f2aff", "#9955ff", "#b380ff", "#B2008F", "#ff2ad4", "#ff55dd", "#ff0000", "#ff2a2a", "#ff5555", "#ff6600", "#ff7f2a", "#B26B3B", "#111111"};

    //Accent colors plus black at different opacities
    public static final String[] WIDGET_COLORS = {"#2ca02c", "#397F39", "#62A062", "#00aa88", "#008080", "#0088aa", "#00aad4", "#00647D", "#7f2aff", "#9955ff", "#b380ff", "#B2008F", "#ff2ad4", "#ff55dd", "#ff0000", "#ff2a2a", "#ff5555", "#ff6600", "#ff7f2a", "#B26B3B", "#111111",



            "#000000", "#e1000000", "#c8000000", "#96000000", "#64000000" //black with decreasing opacity



    };


    /**
     * The expression gives an index from 0 to 19, since values below zero truncate to 0, so this
     * constructor never picks the last entry.
     */
    public MetroTheme(){
        this(BACKGROUND_VIBRANT, (int)(Math.random() * ACCENT_COLORS.length - 1));
    }


    public MetroTheme(int background, int accentIndex){
        this.backgroundType = background;
        this.accentIndex = accentIndex;
    }

    /**
     * Vibrant uses the accent colour and light uses a fixed light grey; dark, image and any other
     * type give black.
     */
    public int getBackgroundColor(){

        int color;

        switch(backgroundType){

            case BACKGROUND_VIBRANT:
                color = getColor(accentIndex);
                break;

            case BACKGROUND_LIGHT:
                color = Color.parseColor("#ececec");
                break;

            default:
                color = Color.BLACK;
                break;
        }

        return color;
    }


    public int getAccentColor(){
        return getColor(accentIndex);
    }

    public int getAccentColorIndex(){
        return this.accentIndex;
    }

    public void setAccentColor(int index){
        this.accentIndex = index;
    }


    public void setBackgroundType(int background){
        this.backgroundType = background;
    }

    public int getBackgroundType(){
        return this.backgroundType;
    }


    /**
     * Recycles the bitmap held before loading the "background_image" file; on any failure it
     * returns null.
     */
    public static Bitmap loadBackgroundBitmap(Context context){

        if(backgroundImage != null)
            backgroundImage.recycle();

        try{
            InputStream is = context.openFileInput("background_image");
            backgroundImage = BitmapFactory.decodeStream(is);
            is.close();
            return backgroundImage;

        }catch (Exception ex){
            System.out.println("Error loading background image. (Theme should be set to black now..) (" + ex.getMessage() + ")");

            return null;
        }
    }



    public static MetroTheme loadFromFile(Context context){

        try{

            FileInputStream fis = context.openFileInput("theme");
            ObjectInputStream is = new ObjectInputStream(fis);
            MetroTheme theme = (MetroTheme) is.readObject();
            is.close();
            fis.close();

            // A stored image-background theme is routed into the catch block, which replaces it
            // with a random theme.
            if(theme.getBackgroundType() == BACKGROUND_IMAGE)
                throw new Exception("Background image theme not supported in this version");




            return theme;


        }catch (Exception ex){
            System.out.println("Error loading theme, creating a random theme instead (" + ex.getMessage() + ")");

            // Saving here overwrites the unreadable or rejected file, so the next load reads this
            // theme.
            MetroTheme theme = new MetroTheme();
            saveToFile(context, theme);
            return theme;
        }

    }



    public static boolean saveToFile(Context context, MetroTheme theme){

        try{
            FileOutputStream fos = context.openFileOutput("theme", Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(theme);
            os.close();
            fos.close();
            return true;

        }catch (Exception ex){
            ex.printStackTrace();
            System.out.println("Error saving theme");
            return false;
        }

    }


    /**
     * An index outside ACCENT_COLORS is caught and yields 0, which is fully transparent.
     */
    public static int getColor(int index){

        try{

            return Color.parseColor(ACCENT_COLORS[index]);

        }catch (Exception ex){
            ex.printStackTrace();
            return 0;
        }

    }


    /**
     * Get the color based on a separate list that includes wanted opacities
     */
    public static int getWidgetColor(int index){

        try{

            return Color.parseColor(WIDGET_COLORS[index]);

        }catch (Exception ex){
            ex.printStackTrace();
            return 0;
        }

    }



}
