/*
 * Runs a small bytecode program whose 16-bit words are loaded from two raw resources: a data
 * segment of memory words and a code segment of four-word instructions. loadFromFile must be
 * called first; it reads both segments, allocates two equal-sized ARGB bitmaps, clears the visible
 * one and may restore saved memory. After that, each call to work runs instructions from
 * code_index until a control instruction asks for fresh input or an end instruction saves memory
 * and rewinds. Drawing instructions paint cached raw images into buffer or copy between buffer and
 * buffer2, and they set flag_newgrf so callers know the picture changed.
 */
package com.valratia.leon.dinopaint;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

public class LgfScript {
    /**
     * Index of the next instruction; it persists between work calls so the program resumes right
     * after a control instruction.
     */
    private int code_index;
    /**
     * True only if an instruction during the latest work call changed buffer; work clears it on
     * entry.
     */
    private boolean flag_newgrf;
    private Random rand = new Random();

    public boolean getReady() {
        return ready;
    }

    /**
     * Set only at the very end of a successful loadFromFile; getScreen, getDimension, work and
     * saveData do nothing useful before then.
     */
    private boolean ready = false;

    public boolean getFlagNewgrf() {
        return flag_newgrf;
    }

    /**
     * buffer is the visible picture; buffer2 is a same-sized scratch copy used by the
     * 0x0004/0x0024 instructions and by the save-to-gallery action.
     */
    private Bitmap buffer, buffer2;
    private Canvas buffer_canvas, buffer2_canvas;
    /**
     * Decoded images keyed by their image number, limited by total byte size.
     */
    private LruCache<Integer, Bitmap> mMemoryCache;

    private SharedPreferences sPref;
    private MainActivity main;

    // Data memory registers
    private int[] datasegment_data;
    /**
     * Total number of memory words; words from datasegment_const up to this size are the variables
     * that get saved and restored.
     */
    private int datasegment_size;
    /**
     * Count of leading words initialised from the resource; these are never saved.
     */
    private int datasegment_const;

    /**
     * One row per instruction: [0] opcode word, [1]-[3] operands.
     */
    private int[][] codesegment_data;
    private int codesegment_size;

    private int syssegment_screen = 2; // 0 - 640x480, 1 - 1024x768, 2 - 1366x768
    /**
     * Code index where execution restarts after an end instruction and after saved memory is
     * restored.
     */
    private int syssegment_reload = 0;
    /**
     * Part of the preferences marker key, so changing it makes earlier saved memory be ignored.
     */
    private int version_for_save = 1; // if 0 - saved data is not loaded

    public Bitmap getScreen(){
        if(ready){
            return buffer;
        }
        return null;
    }

    /**
     * Size matches the bitmaps allocated in loadFromFile for the same syssegment_screen value; a
     * new Rect is returned each call.
     */
    public Rect getDimension() {
        if(ready){
            if(syssegment_screen == 2) {
                return new Rect(0, 0, 1366, 768);
            } else if(syssegment_screen == 1) {
                return new Rect(0, 0, 1024, 768);
            } else {
                return new Rect(0, 0, 640, 480);
            }
        }
        return null;
    }

    //------------------------------------------------------------------------
    public boolean work(int controlstr_x, int controlstr_y, int controlstr_button){

        if(!ready){
            return false;
        }

        // Operand values resolved from the addressing-mode bits of the current instruction.
        int const1 = 0, const2 = 0;
        flag_newgrf = false;
        while(true){

            // The low nibble picks the instruction group; each handler then checks the full word
            // or its low byte to pick the exact operation.
            switch (codesegment_data[code_index][0] & 0x000F)
            {
                case 0x0: // end

                    // end
                    if (codesegment_data[code_index][0] == 0x0000)
                    {
                        saveData();

                        code_index = syssegment_reload;
                        return true;
                    }
                    break;
                case 0x1: // control

                    // control
                    if (codesegment_data[code_index][0] == 0x0001)
                    {
                        // Input is masked to 16 bits like all memory words, so for example -1 is
                        // stored as 0xFFFF = 65535.
                        datasegment_data[codesegment_data[code_index][1]] = controlstr_x & 0x0000FFFF;
                        datasegment_data[codesegment_data[code_index][2]] = controlstr_y & 0x0000FFFF;
                        datasegment_data[codesegment_data[code_index][3]] = controlstr_button & 0x0000FFFF;
                        code_index++;
                        return true;
                    }

                    // random
                    if(codesegment_data[code_index][0] == 0x0011)
                    {
                        // Stores a random value in the range 0..65535.
                        datasegment_data[codesegment_data[code_index][1]] = rand.nextInt() & 0x0000FFFF;
                        code_index++;
                        continue;
                    }
                    break;
                case 0x2: // graphics

                    // stdraw
                    if((codesegment_data[code_index][0] & 0x00FF) == 0x0002)
                    {
                        // Bits 8-9 choose the x source: 00 reads memory at operand 1, 01 uses
                        // operand 1 literally, anything else is rejected. Bits 10-11 do the same
                        // for y with operand 2. For example, 0x0502 gives literal x and literal y.
                        // The image number is always read from memory at operand 3.
                        if((codesegment_data[code_index][0] & 0x0300) == 0x0000)
                        {const1 = datasegment_data[codesegment_data[code_index][1]];}
                        else if((codesegment_data[code_index][0] & 0x0300) == 0x0100)
                        {const1 = codesegment_data[code_index][1];}
                        else {break;}
                        if((codesegment_data[code_index][0] & 0x0C00) == 0x0000)
                        {const2 = datasegment_data[codesegment_data[code_index][2]];}
                        else if((codesegment_data[code_index][0] & 0x0C00) == 0x0400)
                        {const2 = codesegment_data[code_index][2];}
                        else {break;}

                        buffer_canvas.drawBitmap(getBitmap(datasegment_data[codesegment_data[code_index][3]]), const1, const2, null);
                        flag_newgrf = true;
                        code_index++;
                        continue;
                    }
                    // stdraw expand
                    if((codesegment_data[code_index][0] & 0x00FF) == 0x0012)
                    {
                        // Operand 1 is the base b of a six-word block: [b] dest x, [b+1] dest y,
                        // [b+2] width, [b+3] height, [b+4] src x, [b+5] src y. Both rects share
                        // width and height, so there is no scaling; the block 10,20,32,16,0,0
                        // copies source (0,0,32,16) to (10,20,42,36).
                        buffer_canvas.drawBitmap(getBitmap(datasegment_data[codesegment_data[code_index][2]]),
                                new Rect(datasegment_data[codesegment_data[code_index][1] + 4], datasegment_data[codesegment_data[code_index][1] + 5], datasegment_data[codesegment_data[code_index][1] + 2] + datasegment_data[codesegment_data[code_index][1] + 4], datasegment_data[codesegment_data[code_index][1] + 3] + datasegment_data[codesegment_data[code_index][1] + 5]),
                                new Rect(datasegment_data[codesegment_data[code_index][1]], datasegment_data[codesegment_data[code_index][1] +1], datasegment_data[codesegment_data[code_index][1] +2] + datasegment_data[codesegment_data[code_index][1]], datasegment_data[codesegment_data[code_index][1] +3] + datasegment_data[codesegment_data[code_index][1] +1]),
                                null);

                        flag_newgrf = true;
                        code_index++;
                        continue;
                    }
                    // stdraw matrix
                    if((codesegment_data[code_index][0] & 0x00FF) == 0x0022)
                    {
                        // The block at operand 1 gives start x, start y, column count [b+2] and
                        // row count [b+3]. The image from operand 2 is tiled left to right, and
                        // each row steps down by the image height; for example, 2 columns and 3
                        // rows of a 16x16 image at (0,0) cover (0,0)-(32,48).
                        int posy = datasegment_data[codesegment_data[code_index][1] + 1];
                        for(int yi = 0; yi < datasegment_data[codesegment_data[code_index][1] + 3]; yi++){
                            int posx = datasegment_data[codesegment_data[code_index][1]];
                            for(int xi = 0; xi < datasegment_data[codesegment_data[code_index][1] + 2]; xi++){
                                buffer_canvas.drawBitmap(getBitmap(datasegment_data[codesegment_data[code_index][2]]), posx, posy, null);
                                // The repeated getBitmap calls hit the cache after the first
                                // decode.
                                posx += getBitmap(datasegment_data[codesegment_data[code_index][2]]).getWidth();
                            }
                            posy += getBitmap(datasegment_data[codesegment_data[code_index][2]]).getHeight();
                        }

                        flag_newgrf = true;
                        code_index++;
                        continue;
                    }
                    break;
                case 0x4: // loading of graphic buffer
                    //
                    // graphics load
                    if (codesegment_data[code_index][0] == 0x0004)
                    {
                        // An operand of 1 snapshots the visible buffer into buffer2; any other
                        // value restores buffer2 onto buffer, and only that direction changes the
                        // visible picture.
                        if(codesegment_data[code_index][1] == 1){
                            buffer2_canvas.drawBitmap(buffer, 0.0f, 0.0f, null);
                        } else {
                            buffer_canvas.drawBitmap(buffer2, 0.0f, 0.0f, null);
                            flag_newgrf = true;
                        }
                        code_index++;
                        continue;
                    }

                    // dim screen with translucent black
                    if (codesegment_data[code_index][0] == 0x0014) {
                        Paint mPaint = new Paint();
                        mPaint.setStyle(Paint.Style.FILL);
                        // Alpha 0x7F is about half opacity over the whole buffer, so each repeat
                        // darkens it further.
                        mPaint.setColor(0x7F000000);

                        buffer_canvas.drawPaint(mPaint);

                        flag_newgrf = true;
                        code_index++;
                        continue;
                    }

                    // copy rectangle between buffers
                    if (codesegment_data[code_index][0] == 0x0024) {
                        // Uses the same six-word block layout as stdraw expand, but at operand 2;
                        // the direction follows operand 1 as in 0x0004.
                        if(codesegment_data[code_index][1] == 1) {
                            buffer2_canvas.drawBitmap(buffer, new Rect(datasegment_data[codesegment_data[code_index][2] + 4], datasegment_data[codesegment_data[code_index][2] + 5], datasegment_data[codesegment_data[code_index][2] + 2] + datasegment_data[codesegment_data[code_index][2] + 4], datasegment_data[codesegment_data[code_index][2] + 3] + datasegment_data[codesegment_data[code_index][2] + 5]),
                                    new Rect(datasegment_data[codesegment_data[code_index][2]], datasegment_data[codesegment_data[code_index][2] + 1], datasegment_data[codesegment_data[code_index][2] + 2] + datasegment_data[codesegment_data[code_index][2]], datasegment_data[codesegment_data[code_index][2] + 3] + datasegment_data[codesegment_data[code_index][2] + 1]),
                                    null);
                        } else{
                            buffer_canvas.drawBitmap(buffer2, new Rect(datasegment_data[codesegment_data[code_index][2] + 4], datasegment_data[codesegment_data[code_index][2] + 5], datasegment_data[codesegment_data[code_index][2] + 2] + datasegment_data[codesegment_data[code_index][2] + 4], datasegment_data[codesegment_data[code_index][2] + 3] + datasegment_data[codesegment_data[code_index][2] + 5]),
                                    new Rect(datasegment_data[codesegment_data[code_index][2]], datasegment_data[codesegment_data[code_index][2] + 1], datasegment_data[codesegment_data[code_index][2] + 2] + datasegment_data[codesegment_data[code_index][2]], datasegment_data[codesegment_data[code_index][2] + 3] + datasegment_data[codesegment_data[code_index][2] + 1]),
                                    null);
                            flag_newgrf = true;
                        }
                        code_index++;
                        continue;
                    }
                    break;
                case 0x5: // mathematical operations
                {
                    // result is written directly or through a pointer
                    boolean indirect;
                    // Bits 8-9 select the destination: 00 writes memory at operand 1, 10 writes at
                    // the address stored in memory at operand 1; 01 and 11 are rejected. Bits
                    // 10-11 and 12-13 select sources for operands 2 and 3: 00 memory, 01 literal,
                    // 10 memory at the address held in memory.
                    if ((codesegment_data[code_index][0] & 0x0300) == 0x0000)
                        indirect = false;
                    else if ((codesegment_data[code_index][0] & 0x0300) == 0x0200)
                        indirect = true;
                    else {
                        break;
                    }
                    if ((codesegment_data[code_index][0] & 0x0C00) == 0x0000)
                        const1 = datasegment_data[codesegment_data[code_index][2]];
                    else if ((codesegment_data[code_index][0] & 0x0C00) == 0x0400)
                        const1 = codesegment_data[code_index][2];
                    else if ((codesegment_data[code_index][0] & 0x0C00) == 0x0800)
                        const1 = datasegment_data[datasegment_data[codesegment_data[code_index][2]]];
                    else {
                        break;
                    }
                    if ((codesegment_data[code_index][0] & 0x3000) == 0x0000)
                        const2 = datasegment_data[codesegment_data[code_index][3]];
                    else if ((codesegment_data[code_index][0] & 0x3000) == 0x1000)
                        const2 = codesegment_data[code_index][3];
                    else if ((codesegment_data[code_index][0] & 0x3000) == 0x2000)
                        const2 = datasegment_data[datasegment_data[codesegment_data[code_index][3]]];
                    else {
                        break;
                    }

                    // add
                    if ((codesegment_data[code_index][0] & 0x00FF) == 0x0005) {
                        // Results are masked to 16 bits, so 65535 + 1 wraps to 0.
                        if (!indirect)
                            datasegment_data[codesegment_data[code_index][1]] = (const1 + const2) & 0x0000FFFF;
                        else
                            datasegment_data[datasegment_data[codesegment_data[code_index][1]]] = (const1 + const2) & 0x0000FFFF;
                        code_index++;
                        continue;
                    }
                    // subtract
                    if ((codesegment_data[code_index][0] & 0x00FF) == 0x0015) {
                        // A negative difference wraps, so 3 - 5 stores 0xFFFE = 65534, which later
                        // comparisons treat as a large value.
                        if (!indirect)
                            datasegment_data[codesegment_data[code_index][1]] = (const1 - const2) & 0x0000FFFF;
                        else
                            datasegment_data[datasegment_data[codesegment_data[code_index][1]]] = (const1 - const2) & 0x0000FFFF;
                        code_index++;
                        continue;
                    }
                    // multiply
                    if ((codesegment_data[code_index][0] & 0x00FF) == 0x0025) {
                        // For example, 300 * 300 = 90000 is stored as 90000 - 65536 = 24464.
                        if (!indirect)
                            datasegment_data[codesegment_data[code_index][1]] = (const1 * const2) & 0x0000FFFF;
                        else
                            datasegment_data[datasegment_data[codesegment_data[code_index][1]]] = (const1 * const2) & 0x0000FFFF;
                        code_index++;
                        continue;
                    }
                    // divide
                    if ((codesegment_data[code_index][0] & 0x00FF) == 0x0035) {
                        // Integer division truncates, so 7 / 2 stores 3.
                        if (!indirect)
                            datasegment_data[codesegment_data[code_index][1]] = (const1 / const2) & 0x0000FFFF;
                        else
                            datasegment_data[datasegment_data[codesegment_data[code_index][1]]] = (const1 / const2) & 0x0000FFFF;
                        code_index++;
                        continue;
                    }
                    // bit AND
                    if ((codesegment_data[code_index][0] & 0x00FF) == 0x0045) {
                        if (!indirect)
                            datasegment_data[codesegment_data[code_index][1]] = (const1 & const2) & 0x0000FFFF;
                        else
                            datasegment_data[datasegment_data[codesegment_data[code_index][1]]] = (const1 & const2) & 0x0000FFFF;
                        code_index++;
                        continue;
                    }
                    // bit OR
                    if ((codesegment_data[code_index][0] & 0x00FF) == 0x0055) {
                        if (!indirect)
                            datasegment_data[codesegment_data[code_index][1]] = (const1 | const2) & 0x0000FFFF;
                        else
                            datasegment_data[datasegment_data[codesegment_data[code_index][1]]] = (const1 | const2) & 0x0000FFFF;
                        code_index++;
                        continue;
                    }
                    break;
                }
                case 0x6: // comparison
                {
                    // Operands 1 and 2 use the same three source modes as the math group, on bits
                    // 8-9 and 10-11.
                    if ((codesegment_data[code_index][0] & 0x0300) == 0x0000)
                        const1 = datasegment_data[codesegment_data[code_index][1]];
                    else if ((codesegment_data[code_index][0] & 0x0300) == 0x0100)
                        const1 = codesegment_data[code_index][1];
                    else if ((codesegment_data[code_index][0] & 0x0300) == 0x0200)
                        const1 = datasegment_data[datasegment_data[codesegment_data[code_index][1]]];
                    else {
                        break;
                    }
                    if ((codesegment_data[code_index][0] & 0x0C00) == 0x0000)
                        const2 = datasegment_data[codesegment_data[code_index][2]];
                    else if ((codesegment_data[code_index][0] & 0x0C00) == 0x0400)
                        const2 = codesegment_data[code_index][2];
                    else if ((codesegment_data[code_index][0] & 0x0C00) == 0x0800)
                        const2 = datasegment_data[datasegment_data[codesegment_data[code_index][2]]];
                    else {
                        break;
                    }
                    // jump target is a constant or taken from data memory
                    boolean target_const;
                    // Bits 12-13 select the jump target: 00 reads the code index from memory at
                    // operand 3, 01 uses operand 3 as the code index.
                    if ((codesegment_data[code_index][0] & 0x3000) == 0x0000)
                        target_const = false;
                    else if ((codesegment_data[code_index][0] & 0x3000) == 0x1000)
                        target_const = true;
                    else {
                        break;
                    }

                    boolean jump;
                    if ((codesegment_data[code_index][0] & 0x00FF) == 0x0006) // jump if equal
                        jump = const1 == const2;
                    else if ((codesegment_data[code_index][0] & 0x00FF) == 0x0016) // jump if not equal
                        jump = const1 != const2;
                    else if ((codesegment_data[code_index][0] & 0x00FF) == 0x0026) // jump if more
                        jump = const1 > const2;
                    else if ((codesegment_data[code_index][0] & 0x00FF) == 0x0036) // jump if more or equally
                        jump = const1 >= const2;
                    else {
                        break;
                    }

                    // The target is an instruction index; when the test fails, execution continues
                    // at the next instruction.
                    if (jump) {
                        if (target_const)
                            code_index = codesegment_data[code_index][3];
                        else
                            code_index = datasegment_data[codesegment_data[code_index][3]];
                    } else {
                        code_index++;
                    }
                    continue;
                }
                case 0x8: // jump out

                    if (codesegment_data[code_index][0] == 0x0008)
                    {
                        // save picture to gallery
                        if (codesegment_data[code_index][1] == 1) {
                            try {
                                File dest = new File(Environment.getExternalStorageDirectory() + "/DinoPaint");
                                if (!dest.exists()) {
                                    dest.mkdirs();
                                }
                                File file = new File(Environment.getExternalStorageDirectory() + "/DinoPaint/",
                                        System.currentTimeMillis() / 1000L + ".jpg");
                                OutputStream fOut = new FileOutputStream(file);
                                try {
                                    buffer2.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                                    fOut.flush();
                                } finally {
                                    // The stream is closed even when compress or flush throws,
                                    // before the outer catch records failure.
                                    fOut.close();
                                }
                                MediaStore.Images.Media.insertImage(main.getContentResolver(),
                                        file.getAbsolutePath(), file.getName(), "Dino paint");
                                MediaScannerConnection.scanFile(main, new String[]{file.toString()}, null, null);
                                datasegment_data[codesegment_data[code_index][2]] = 1;
                            } catch (Exception e) {
                                datasegment_data[codesegment_data[code_index][2]] = 0;
                            }
                        }
                        // show ads
                        if (codesegment_data[code_index][1] == 2) {
                            // An operand of 2 calls main.showInterstitial(); 3 and 4 open store
                            // pages through ACTION_VIEW. Any other value just advances.
                            main.showInterstitial();
                        }
                        // open store pages
                        if (codesegment_data[code_index][1] == 3) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.example.dinopuzzle"));
                            main.startActivity(intent);
                        }
                        if (codesegment_data[code_index][1] == 4) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.example.dinofeed"));
                            main.startActivity(intent);
                        }
                        code_index++;
                        continue;
                    }
                    break;
                default:
                    break;
            }

            // unknown or malformed command
            return false;
        }
    }
    //------------------------------------------------------------------------
    // Functions

    public boolean loadFromFile( MainActivity in_main, SharedPreferences in_sPref) throws UnsupportedEncodingException {

        sPref = in_sPref;
        main = in_main;

        if(ready){
            return false;
        }

        byte[] input_raw;

        // Datasegment loading
        try {
            InputStream istr = main.getResources().openRawResource(R.raw.data);
            input_raw = main.convertStreamToByteArray(istr);
            istr.close();
        } catch (IOException ex) {
            return false;
        }

        int n = 0;
        // Words are little-endian unsigned 16-bit: bytes 0x34 0x12 give 0x1234. The data layout is
        // size, constant count, then the constant words.
        datasegment_size = (input_raw[n] & 0xFF) | ((input_raw[n+1] & 0xFF) << 8);
        n += 2;
        datasegment_const = (input_raw[n] & 0xFF) | ((input_raw[n+1] & 0xFF) << 8);
        n += 2;
        // Words past datasegment_const start at 0 unless loadData restores them.
        datasegment_data = new int[datasegment_size];


        for (int i = 0; i < datasegment_const; i++) {
            datasegment_data[i] = (input_raw[n] & 0xFF) | ((input_raw[n+1] & 0xFF) << 8);
            n += 2;
        }

        // Codesegment loading
        try {
            InputStream istr = main.getResources().openRawResource(R.raw.code);
            input_raw = main.convertStreamToByteArray(istr);
            istr.close();
        } catch (IOException ex) {
            return false;
        }

        n = 0;
        // Code layout is an instruction count followed by 8 bytes, four words, per instruction.
        codesegment_size = (input_raw[n] & 0xFF) | ((input_raw[n+1] & 0xFF) << 8);
        n += 2;

        codesegment_data = new int[codesegment_size][4];

        for (int i = 0; i < codesegment_size; i++) {
            codesegment_data[i][0] = (input_raw[n] & 0xFF) | ((input_raw[n+1] & 0xFF) << 8);
            codesegment_data[i][1] = (input_raw[n+2] & 0xFF) | ((input_raw[n+3] & 0xFF) << 8);
            codesegment_data[i][2] = (input_raw[n+4] & 0xFF) | ((input_raw[n+5] & 0xFF) << 8);
            codesegment_data[i][3] = (input_raw[n+6] & 0xFF) | ((input_raw[n+7] & 0xFF) << 8);
            n += 8;
        }

        if ( syssegment_screen == 2 ) {
            buffer = Bitmap.createBitmap( 1366, 768, Bitmap.Config.ARGB_8888);
            buffer2 = Bitmap.createBitmap( 1366, 768, Bitmap.Config.ARGB_8888);
        }else if ( syssegment_screen == 1 ) {
            buffer = Bitmap.createBitmap( 1024, 768, Bitmap.Config.ARGB_8888);
            buffer2 = Bitmap.createBitmap( 1024, 768, Bitmap.Config.ARGB_8888);
        }else{
            buffer = Bitmap.createBitmap( 640, 480, Bitmap.Config.ARGB_8888);
            buffer2 = Bitmap.createBitmap( 640, 480, Bitmap.Config.ARGB_8888);
        }
        // Giving the buffers and decoded images the same default density makes Canvas draw them
        // pixel for pixel, without density scaling.
        buffer.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        buffer2.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        buffer_canvas = new Canvas(buffer);
        buffer2_canvas = new Canvas(buffer2);

        // Currently available VM memory in bytes
        final long maxMemory = Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());

        // Use half of the available memory for this memory cache.
        final int cacheSize = (int) (maxMemory * 0.5);

        mMemoryCache = new LruCache<Integer, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Integer key, Bitmap bitmap) {
                // Sizing by bytes makes the cache limit a byte budget instead of an entry count.
                return bitmap.getByteCount(); // byte size
            }
        };

        // Start from the first instruction unless loadData finds saved memory and moves to
        // syssegment_reload.
        code_index = 0;

        if(version_for_save != 0){
            loadData();
        }

        // Clears the visible picture to opaque black before the first frame.
        Paint mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xFF000000);

        buffer_canvas.drawPaint(mPaint);

        flag_newgrf = false;
        ready = true;
        return true;
    }

    /**
     * Writes the versioned marker key plus one int per variable word under the key
     * datasegment_data followed by its index; apply commits asynchronously. work calls this at
     * each end instruction.
     */
    public void saveData(){
        if (ready) {
            SharedPreferences.Editor ed = sPref.edit();
            ed.putBoolean("datasegment_data_isset_v"+version_for_save, true);

            for (int i = datasegment_const; i < datasegment_size; i++) {
                ed.putInt("datasegment_data"+i, datasegment_data[i]);
            }

            ed.apply();
        }
    }

    /**
     * Only when the marker for the current version exists, each variable word is restored (keeping
     * its current value if its key is absent) and execution resumes at syssegment_reload instead
     * of 0.
     */
    private void loadData(){
        if(sPref.getBoolean("datasegment_data_isset_v"+version_for_save, false))
        {
            for (int i = datasegment_const; i < datasegment_size; i++) {
                datasegment_data[i] = sPref.getInt("datasegment_data"+i, datasegment_data[i]);
            }
            code_index = syssegment_reload;
        }
    }

    /**
     * Returns the cached image if present; otherwise it decodes raw resource "img_" plus the
     * number (7 gives img_7) at full size without density scaling, then caches it.
     */
    protected Bitmap getBitmap( int in ){
        Bitmap output = mMemoryCache.get( in );
        if(output == null){
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inScaled = false;
            options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
            Resources r = main.getResources();
            // getIdentifier looks the resource up by name at run time, so image numbers must match
            // the names of the raw resources.
            int i = r.getIdentifier("img_" + in, "raw", main.getPackageName());
            output = BitmapFactory.decodeResource(r, i, options);
            mMemoryCache.put(in, output);
        }

        return output;
    }
}
