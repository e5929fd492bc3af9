/*
 * Bundles several unrelated deferred actions into one Runnable: the kind chosen at construction
 * picks a branch of run, and target and arg carry that branch's inputs. Kind 1 builds a whole
 * print job for the first entry of PrinterSession.sessions, as ESC/POS bytes for type 1 or as text
 * label commands for type 2, and sends it in one sendBuffer call. Kind 2 steps a session through
 * its query commands and, once past them, stops its print thread, connection and executor. The
 * other kinds deliver scan results, run queued runnables, apply animations or typefaces, or pass a
 * value to a consumer.
 */
package printer.jobs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import callback.ValueConsumer;
import dispatch.ErrorLogger;
import dispatch.TaskQueue;
import escpos.BitmapRaster;
import escpos.EscPosBuilder;
import fonts.TypefaceCallback;
import fonts.TypefaceTarget;
import logging.LogTags;
import mapping.EnumMapper;
import tasks.MessageTask;
import widget.AnimTask;
import widget.FontHolder;
import widget.ViewHolderState;
import worker.WorkerState;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class PrintTask implements Runnable {
    /**
     * Selects the branch of run: kinds 0 to 7 have their own case, and any other value falls to
     * the ValueConsumer branch.
     */
    public final int kind;
    public final Object target;
    /**
     * Not final because the kind 6 branch overwrites it with each runnable it polls from the
     * worker.
     */
    public Object arg;

    @Override
    public final void run() {
        // Shared counter: kind 2 uses it to copy query bytes and kind 6 to count the tasks run in
        // one pass.
        int i = 0;
        switch (this.kind) {
            case 0:
                ((PrinterPlugin) this.target).eventHandler.send("ScanResult", this.arg, null);
                return;
            case 1: {
                List list = (List) this.target;
                // Only the first session is consulted. Its type picks receipt bytes, label
                // commands or an empty send, and any other type sends nothing.
                PrinterSession[] sessions = PrinterSession.sessions;
                if (sessions[0].getType() == 1) {
                    // Receipt printer: ESC/POS commands
                    PrinterSession session = sessions[0];
                    EscPosBuilder escPosBuilder = new EscPosBuilder();
                    // Starts with room for 4096 bytes and grows 1024 at a time as items are
                    // appended.
                    escPosBuilder.buffer = new Vector<>(4096, 1024);
                    escPosBuilder.writeAll(new byte[]{});
                    escPosBuilder.writeAll(new byte[]{});
                    Iterator iterator = list.iterator();
                    while (iterator.hasNext()) {
                        Map map = (Map) iterator.next();
                        String type = (String) map.get("type");
                        String content = (String) map.get("content");
                        // Missing keys fall back to defaults: align 0, size 4, and 0 for the style
                        // flags and linefeed.
                        Integer align = (Integer) (map.get("align") == null ? 0 : map.get("align"));
                        Integer size = (Integer) (map.get("size") == null ? 4 : map.get("size"));
                        Integer weight = (Integer) (map.get("weight") == null ? 0 : map.get("weight"));
                        Integer width = (Integer) (map.get("width") == null ? 0 : map.get("width"));
                        Integer height = (Integer) (map.get("height") == null ? 0 : map.get("height"));
                        Integer underline = (Integer) (map.get("underline") == null ? 0 : map.get("underline"));
                        Integer linefeed = (Integer) (map.get("linefeed") == null ? 0 : map.get("linefeed"));
                        // Each style flag becomes mode 1 when it is zero and mode 2 for any other
                        // value; this is the form setStyle takes.
                        int weightMode = weight.intValue() == 0 ? 1 : 2;
                        int widthMode = width.intValue() == 0 ? 1 : 2;
                        int heightMode = height.intValue() == 0 ? 1 : 2;
                        int underlineMode = underline.intValue() == 0 ? 1 : 2;
                        int alignValue = align.intValue();
                        // Alignment 0 maps to 1, 1 maps to 2, and any other value maps to 3 before
                        // EnumMapper.toCode gives the byte sent.
                        escPosBuilder.writeAll(new byte[]{27, 97, (byte) EnumMapper.toCode(alignValue == 0 ? 1 : alignValue == 1 ? 2 : 3)});
                        if ("text".equals(type)) {
                            escPosBuilder.setStyle(weightMode, heightMode, widthMode, underlineMode);
                            if (!content.equals("")) {
                                byte[] textBytes;
                                try {
                                    textBytes = content.getBytes("utf-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    textBytes = null;
                                }
                                for (byte b : textBytes) {
                                    escPosBuilder.buffer.add(Byte.valueOf(b));
                                }
                            }
                            // Resetting the style after each text item keeps bold, size and
                            // underline from carrying into the next item.
                            escPosBuilder.setStyle(1, 1, 1, 1);
                        } else if ("barcode".equals(type)) {
                            escPosBuilder.writeAll(new byte[]{});
                            escPosBuilder.writeAll(new byte[]{});
                            escPosBuilder.writeAll(new byte[]{});
                            String barcodeText = "" + content;
                            // The length byte is the character count cast to a byte, so 300
                            // characters wrap to 44. Masking with 0xFF then reads it back in the
                            // range 0 to 255.
                            byte[] barcodeCommand = {29, 107, 73, (byte) barcodeText.length()};
                            escPosBuilder.writeAll(barcodeCommand);
                            int length = barcodeCommand[3] & 0xFF;
                            if (!barcodeText.equals("")) {
                                byte[] barcodeBytes;
                                try {
                                    barcodeBytes = barcodeText.getBytes("utf-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    barcodeBytes = null;
                                }
                                Log.d("EscCommand", "bs.length" + barcodeBytes.length);
                                // The count is capped at the UTF-8 byte count, for example 5 for
                                // "12345", so the copy loop stays inside the array.
                                if (length > barcodeBytes.length) {
                                    length = barcodeBytes.length;
                                }
                                Log.d("EscCommand", "length" + length);
                                for (int index = 0; index < length; index++) {
                                    escPosBuilder.buffer.add(Byte.valueOf(barcodeBytes[index]));
                                }
                            }
                        } else if ("qrcode".equals(type)) {
                            escPosBuilder.writeAll(new byte[]{29, 40, 107, 3, 0, 49, 69, 49});
                            byte[] sizeCommand = {29, 40, 107, 3, 0, 49, 67, 3};
                            // The last byte of the size command is replaced by the item's size,
                            // which is 4 when not given.
                            sizeCommand[7] = (byte) size.intValue();
                            escPosBuilder.writeAll(sizeCommand);
                            // Store command; bytes 3 and 4 carry the data length
                            escPosBuilder.writeAll(new byte[]{29, 40, 107, (byte) ((content.getBytes().length + 3) % 256), (byte) ((content.getBytes().length + 3) / 256), 49, 80, 48});
                            // The store command written just before gives the data length plus 3,
                            // low byte first: 5 bytes give 8 and 0, and 300 bytes give 47 and 1.
                            // It counts with the default charset, which is UTF-8 on Android, so it
                            // matches the bytes appended here.
                            if (!content.equals("")) {
                                byte[] qrBytes;
                                try {
                                    qrBytes = content.getBytes("utf-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    qrBytes = null;
                                }
                                for (int index = 0; index < qrBytes.length; index++) {
                                    escPosBuilder.buffer.add(Byte.valueOf(qrBytes[index]));
                                }
                            }
                            escPosBuilder.writeAll(new byte[]{29, 40, 107, 3, 0, 49, 81, 48});
                        } else if ("image".equals(type)) {
                            // Content is taken as Base64 image data. If decoding yields no bitmap,
                            // the branch only logs and writes nothing for the item.
                            byte[] imageBytes = Base64.decode(content, Base64.DEFAULT);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                            if (bitmap != null) {
                                // Width is scaled to 576 dots and height keeps the aspect ratio
                                // with integer division, so an 800 by 400 bitmap becomes 576 by
                                // 288.
                                int scaledHeight = bitmap.getHeight() * 576 / bitmap.getWidth();
                                byte[] pixels = BitmapRaster.toBlackWhitePixels(BitmapRaster.resize(BitmapRaster.toGrayscale(bitmap), 576, scaledHeight));
                                // There is one byte per pixel, so the row count is the pixel count
                                // divided by the width. It is written as low byte, then high byte.
                                int rows = pixels.length / 576;
                                escPosBuilder.writeAll(new byte[]{29, 118, 48, 0, 72, 0, (byte) (rows % 256), (byte) (rows / 256)});
                                // Pack eight one-byte pixels into each output byte
                                int packedLength = pixels.length / 8;
                                byte[] packed = new byte[packedLength];
                                int offset = 0;
                                // Each 576-pixel row fills exactly 72 packed bytes. The first
                                // seven pixels of a group go through their own bitWeight table and
                                // the eighth is added as is, and their sum is cast to one byte.
                                for (int index = 0; index < packedLength; index++) {
                                    packed[index] = (byte) (BitmapRaster.bitWeight0[pixels[offset]] + BitmapRaster.bitWeight1[pixels[offset + 1]]
                                            + BitmapRaster.bitWeight2[pixels[offset + 2]] + BitmapRaster.bitWeight3[pixels[offset + 3]]
                                            + BitmapRaster.bitWeight4[pixels[offset + 4]] + BitmapRaster.bitWeight5[pixels[offset + 5]]
                                            + BitmapRaster.bitWeight6[pixels[offset + 6]] + pixels[offset + 7]);
                                    offset += 8;
                                }
                                for (int index = 0; index < packedLength; index++) {
                                    escPosBuilder.buffer.add(Byte.valueOf(packed[index]));
                                }
                            } else {
                                Log.d("BMP", "bmp.  null ");
                            }
                        }
                        // Only a linefeed value of exactly 1 adds the extra write.
                        if (linefeed.intValue() == 1) {
                            escPosBuilder.writeAll(new byte[]{});
                        }
                    }
                    escPosBuilder.writeAll(new byte[]{});
                    escPosBuilder.writeAll(new byte[]{});
                    escPosBuilder.writeAll(new byte[]{});
                    escPosBuilder.writeAll(new byte[]{});
                    // The whole receipt goes out in one sendBuffer call after the closing writes.
                    session.sendBuffer(escPosBuilder.buffer);
                    return;
                } else if (sessions[0].getType() == 2) {
                    // Label printer: text commands
                    PrinterSession session = sessions[0];
                    // For label jobs, arg holds the page settings map from the third constructor,
                    // while target holds the item list.
                    Map settings = (Map) this.arg;
                    EscPosBuilder labelBuilder = new EscPosBuilder();
                    labelBuilder.buffer = new Vector<>();
                    // Label defaults are width 60, height 75 and gap 0 when the settings omit
                    // them.
                    Integer labelWidth = (Integer) (settings.get("width") == null ? 60 : settings.get("width"));
                    Integer labelHeight = (Integer) (settings.get("height") == null ? 75 : settings.get("height"));
                    Integer gap = (Integer) (settings.get("gap") == null ? 0 : settings.get("gap"));
                    labelBuilder.writeLine("SIZE " + labelWidth + "" + labelHeight + "");
                    labelBuilder.writeLine("GAP " + gap + "");
                    labelBuilder.writeLine("DIRECTION 0,0\r\n");
                    labelBuilder.writeLine("SET RESPONSE ON\r\n");
                    labelBuilder.writeLine("REFERENCE 0,0\r\n");
                    labelBuilder.writeLine("DENSITY 4\r\n");
                    labelBuilder.writeLine("SET TEAR 1\r\n");
                    labelBuilder.writeLine("");
                    Iterator iterator = list.iterator();
                    while (iterator.hasNext()) {
                        Map map = (Map) iterator.next();
                        String type = (String) map.get("type");
                        String content = (String) map.get("content");
                        Integer x = (Integer) (map.get("") == null ? 0 : map.get(""));
                        Integer y = (Integer) (map.get("") == null ? 0 : map.get(""));
                        if ("text".equals(type)) {
                            labelBuilder.writeLine("TEXT " + x + "," + y + "" + content + "\"\r\n");
                        } else if ("barcode".equals(type)) {
                            labelBuilder.writeLine("BARCODE " + x + "," + y + "" + content + "\"\r\n");
                        } else if ("qrcode".equals(type)) {
                            labelBuilder.writeLine("QRCODE " + x + "," + y + "" + content + "\"\r\n");
                        } else if ("image".equals(type)) {
                            byte[] imageBytes = Base64.decode(content, Base64.DEFAULT);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                            if (bitmap != null) {
                                // Label images are scaled to 304 dots wide. That packs into 304 /
                                // 8 = 38 bytes per row, the width given in the BITMAP line, and
                                // the row count is the pixel count divided by 304.
                                int scaledHeight = bitmap.getHeight() * 304 / bitmap.getWidth();
                                Log.d("BMP", "bmp.getWidth() " + bitmap.getWidth());
                                byte[] pixels = BitmapRaster.toBlackWhitePixels(BitmapRaster.resize(BitmapRaster.toGrayscale(bitmap), 304, scaledHeight));
                                labelBuilder.writeLine("BITMAP " + x + "," + y + ",38," + pixels.length / 304 + ",0,");
                                // Same packing as above, with the bits inverted
                                int packedLength = pixels.length / 8;
                                byte[] packed = new byte[packedLength];
                                int offset = 0;
                                for (int index = 0; index < packedLength; index++) {
                                    // The ~ flips every bit of the sum, so a group the receipt
                                    // path would send as byte b goes out here as its complement.
                                    packed[index] = (byte) ~(BitmapRaster.bitWeight0[pixels[offset]] + BitmapRaster.bitWeight1[pixels[offset + 1]]
                                            + BitmapRaster.bitWeight2[pixels[offset + 2]] + BitmapRaster.bitWeight3[pixels[offset + 3]]
                                            + BitmapRaster.bitWeight4[pixels[offset + 4]] + BitmapRaster.bitWeight5[pixels[offset + 5]]
                                            + BitmapRaster.bitWeight6[pixels[offset + 6]] + pixels[offset + 7]);
                                    offset += 8;
                                }
                                for (int index = 0; index < packedLength; index++) {
                                    labelBuilder.buffer.add(Byte.valueOf(packed[index]));
                                }
                                Log.d("LabelCommand", "codecontent" + packed);
                            }
                        }
                    }
                    // The closing commands follow all items, and the buffer is then sent once.
                    labelBuilder.writeLine("PRINT 1,1\r\n");
                    labelBuilder.writeLine("SOUND 2,100\r\n");
                    labelBuilder.writeLine("CASHDRAWER 1,255,255\r\n");
                    session.sendBuffer(labelBuilder.buffer);
                    return;
                } else if (sessions[0].getType() == 3) {
                    // Type 3 sessions are sent an empty buffer, and the items are not read.
                    sessions[0].sendBuffer(new Vector());
                    return;
                } else {
                    return;
                }
            }
            case 2: {
                ScheduledThreadPoolExecutor executor = (ScheduledThreadPoolExecutor) this.arg;
                PrinterSession session = (PrinterSession) ((MessageTask) this.target).session;
                // Once the step passes 3 and a print thread exists, the thread is told to stop,
                // the connection is closed and the session is marked disconnected, all before the
                // executor shuts down.
                if (session.commandSet == 0 && session.step > 3) {
                    PrintThread printThread = session.printThread;
                    if (printThread != null) {
                        printThread.running = false;
                        session.connection.close();
                        session.connected = false;
                        executor.shutdown();
                        return;
                    }
                }
                if (session.commandSet == 0) {
                    int step = session.step;
                    // Steps 1, 2 and 3 select escPosQuery, tsplQuery and cpclQuery. Any other step
                    // resends whatever query was set last.
                    if (step != 1) {
                        if (step != 2) {
                            if (step == 3) {
                                session.query = session.cpclQuery;
                            }
                        } else {
                            session.query = session.tsplQuery;
                        }
                    } else {
                        session.query = session.escPosQuery;
                    }
                    // The query bytes are boxed into a Vector, the form sendBuffer receives
                    // elsewhere in this method. The step then advances, so the next run sends the
                    // next query.
                    Vector vector = new Vector(session.query.length);
                    while (i < session.query.length) {
                        vector.add(Byte.valueOf(session.query[i]));
                        i++;
                    }
                    session.sendBuffer(vector);
                    session.step++;
                    return;
                } else if (executor.isShutdown()) {
                    return;
                } else {
                    executor.shutdown();
                    return;
                }
            }
            case 3: {
                TaskExecutor taskExecutor = (TaskExecutor) this.target;
                // finish runs in the finally block, so the executor is told the task ended even
                // when the runnable throws.
                try {
                    ((Runnable) this.arg).run();
                    return;
                } finally {
                    taskExecutor.finish();
                }
            }
            case 4: {
                AnimTask anim = (AnimTask) this.arg;
                ViewHolderState holder = (ViewHolderState) this.target;
                View view = holder.view;
                // The animation is adopted only while the view is attached to a window. An
                // animation that is not ready is started first, and only if it has a listener.
                if (view != null && view.getWindowToken() != null) {
                    if (anim.isReady()) {
                        holder.currentAnim = anim;
                    } else if (anim.listener != null) {
                        anim.start(0, 0, false, false);
                        holder.currentAnim = anim;
                    }
                }
                // The pending animation is cleared on every path, whether or not the view was
                // attached.
                holder.pendingAnim = null;
                return;
            }
            case 5: {
                // The holder is held weakly; if it has been collected, the typeface is dropped.
                FontHolder fontHolder = (FontHolder) ((WeakReference) this.arg).get();
                if (fontHolder != null) {
                    Typeface typeface = (Typeface) this.target;
                    // A detached holder neither changes its text view nor records the typeface.
                    if (fontHolder.attached) {
                        fontHolder.textView.setTypeface(typeface);
                        fontHolder.typeface = typeface;
                        return;
                    }
                    return;
                }
                return;
            }
            case 6: {
                WorkerState worker = (WorkerState) this.target;
                TaskQueue queue = worker.queue;
                // Run up to 16 queued tasks before yielding back to the queue
                do {
                    // Each task's Throwable is logged and swallowed so that one failure does not
                    // stop the rest.
                    try {
                        ((Runnable) this.arg).run();
                    } catch (Throwable th) {
                        ErrorLogger.log(LogTags.TAG, th);
                    }
                    // When the worker has nothing left, the pass ends without rescheduling.
                    Runnable next = worker.poll();
                    if (next == null) {
                        return;
                    }
                    this.arg = next;
                } while (++i < 16 || !queue.canContinue(worker));
                queue.schedule(worker, this);
                return;
            }
            case 7: {
                TypefaceTarget typefaceTarget = (TypefaceTarget) this.arg;
                Typeface typeface = (Typeface) this.target;
                TypefaceCallback callback = (TypefaceCallback) typefaceTarget.callback;
                // A target with a null callback gets no notification.
                if (callback != null) {
                    callback.onTypefaceLoaded(typeface);
                    return;
                }
                return;
            }
            default:
                ((ValueConsumer) this.arg).accept(this.target);
                return;
        }
    }

    /**
     * General constructor; the meaning of target and arg depends on kind, as read in run.
     */
    public PrintTask(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    /**
     * Sets the same fields with arg first; marker is not stored.
     */
    public PrintTask(Object arg, Object target, int kind, boolean marker) {
        this.kind = kind;
        this.arg = arg;
        this.target = target;
    }

    /**
     * Builds a kind 1 print job: the item list becomes target and the settings map becomes arg;
     * plugin is not kept.
     */
    public PrintTask(PrinterPlugin plugin, Map<String, Object> map, List<Map<String, Object>> list) {
        this.kind = 1;
        this.arg = map;
        this.target = list;
    }
}
