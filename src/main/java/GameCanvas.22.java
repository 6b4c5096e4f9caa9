import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
    implements Runnable
{

    // Called repeatedly: the first call frees the resources that are no longer needed,
    // every later call loads the next pending record. Returns true once all are loaded.
    static final boolean tickLoad()
    {
        // Snapshot so every record in this call is tested against the same screen, portal and
        // level values.
        int screen_copy = screen;
        boolean usePortal_copy = usePortal;
        int level_copy = level;
        // tickLevelId 0 is the freeing pass; any later value is one more than the record index
        // where the loading scan resumes.
        if(tickLevelId == 0)
        {
            fileId = 0;
            symbolId = 0;
            modelId = 0;
            textureId = 0;
            paletteId = 0;
            levelBytesId = 0;
            scriptId = 0;
            for(int i = 0; i < eOrder;)
            {
                // Each type's counter advances for every record of that type, needed or not, so
                // the counter always equals that record's slot in its array.
                if((objectData[i * 5 + 0] & 0xff) == 0)
                {
                    // A model record is followed by its parts (type 1)
                    int mask = 0;
                    int member = i;
                    do
                    {
                        int memberBase = member * 5;
                        if(isRecordVisible(memberBase, screen_copy, usePortal_copy))
                        {
                            if(models[modelId] != null && models[modelId].mvcs != null)
                                models[modelId].mvcs[member - i] = null;
                            // Clearing 0x100 marks the record as not loaded, so the loading pass
                            // fetches it again if it becomes pending.
                            objectData[member * 5 + 0] &= 0xff;
                        } else
                        if((objectData[memberBase + 1] & 1 << screen_copy) != 0 && (!usePortal_copy || (objectData[i * 5 + 2] & 1 << level_copy + 16) != 0))
                            mask |= 1 << member - i;
                        member++;
                    } while(member < eOrder && (objectData[member * 5 + 0] & 0xff) == 1);
                    // The whole sprite is dropped only when no part of the group is still wanted.
                    if(models[modelId] != null && mask == 0)
                        models[modelId] = null;
                    i = member;
                    modelId++;
                } else
                if((objectData[i * 5 + 0] & 0xff) == 2)
                {
                    if(isRecordVisible(i * 5, screen_copy, usePortal_copy))
                    {
                        tickLevels[textureId] = null;
                        objectData[i * 5 + 0] &= 0xff;
                    }
                    i++;
                    textureId++;
                } else
                if((objectData[i * 5 + 0] & 0xff) == 3)
                {
                    if(isRecordVisible(i * 5, screen_copy, usePortal_copy))
                    {
                        tickLevelIds[paletteId] = null;
                        objectData[i * 5 + 0] &= 0xff;
                    }
                    i++;
                    paletteId++;
                } else
                if((objectData[i * 5 + 0] & 0xff) == 6)
                {
                    if(isRecordVisible(i * 5, screen_copy, usePortal_copy))
                    {
                        assets[scriptId] = null;
                        objectData[i * 5 + 0] &= 0xff;
                    }
                    i++;
                    scriptId++;
                } else
                if((objectData[i * 5 + 0] & 0xff) == 4)
                {
                    if(isRecordVisible(i * 5, screen_copy, usePortal_copy))
                    {
                        palettes[levelBytesId] = (byte[][])null;
                        objectData[i * 5 + 0] &= 0xff;
                    }
                    i++;
                    levelBytesId++;
                } else
                if((objectData[i * 5 + 0] & 0xff) == 7)
                {
                    if(isRecordVisible(i * 5, screen_copy, usePortal_copy))
                    {
                        entities[fileId] = (int[][])null;
                        objectData[i * 5 + 0] &= 0xff;
                    }
                    i++;
                    fileId++;
                } else
                if((objectData[i * 5 + 0] & 0xff) == 5)
                {
                    if(isRecordVisible(i * 5, screen_copy, usePortal_copy))
                    {
                        dynEntities[symbolId] = null;
                        objectData[i * 5 + 0] &= 0xff;
                    }
                    i++;
                    symbolId++;
                }
            }

            System.gc();
            // The loading pass rescans from record 0, so the counters must restart to stay equal
            // to the slot indices.
            fileId = 0;
            symbolId = 0;
            modelId = 0;
            textureId = 0;
            paletteId = 0;
            levelBytesId = 0;
            scriptId = 0;
            tickLevelId++;
            return false;
        }
        // The counters kept their values from the previous call, so they already match record j.
        int j = tickLevelId - 1;
        boolean searching = j < eOrder;
        while(searching) 
        {
            int base = j * 5;
            if((objectData[base + 0] & 0xff) == 0)
            {
                int mask = 0;
                int member = j;
                do
                {
                    int memberBase = member * 5;
                    if(isRecordPending(memberBase, screen_copy, usePortal_copy))
                    {
                        mask |= 1 << member - j;
                        // The loaded flag is set before loading and is never cleared on failure,
                        // so a failed record is not retried.
                        objectData[member * 5 + 0] |= 0x100;
                    }
                    member++;
                } while(member < eOrder && (objectData[member * 5 + 0] & 0xff) == 1);
                if(mask != 0)
                {
                    // Must run before modelId++, because loadRecord uses the current counters as
                    // the target slot.
                    loadRecord(j, mask, member);
                    searching = false;
                }
                j = member;
                modelId++;
            } else
            {
                if(isRecordPending(base, screen_copy, usePortal_copy))
                {
                    loadRecord(j, 0, j + 1);
                    objectData[base + 0] |= 0x100;
                    searching = false;
                }
                j++;
                if((objectData[base + 0] & 0xff) == 2)
                    textureId++;
                else
                if((objectData[base + 0] & 0xff) == 3)
                    paletteId++;
                else
                if((objectData[base + 0] & 0xff) == 6)
                    scriptId++;
                else
                if((objectData[base + 0] & 0xff) == 4)
                    levelBytesId++;
                else
                if((objectData[base + 0] & 0xff) == 7)
                    fileId++;
                else
                if((objectData[base + 0] & 0xff) == 5)
                    symbolId++;
            }
            if(j >= eOrder)
                searching = false;
        }
        // Loading the last record leaves j equal to eOrder, so loading finishes in the same call.
        if(j < eOrder)
        {
            tickLevelId = j + 1;
            return false;
        } else
        {
            logicScreen();
            loading = false;
            return true;
        }
    }

    // The record's data runs up to the next record's offset, or to the end of its file
    static final void loadRecord(int record, int groupMask, int nextRecord)
    {
        // An offset of 0 marks the first record of a new file, so this record runs to the end of
        // its file. Offsets 100 and 340 give 240 bytes.
        boolean toEnd = nextRecord == eOrder || objectData[nextRecord * 5 + 3] == 0;
        int length;
        if(toEnd)
            length = fileCount[objectData[record * 5 + 2] & 0xffff] - objectData[record * 5 + 3];
        else
            length = objectData[nextRecord * 5 + 3] - objectData[record * 5 + 3];
        try
        {
            // The stream is reopened only when the file changes; zipEntryId tracks the position
            // within the open stream.
            if((objectData[record * 5 + 2] & 0xffff) != zipFileId)
            {
                zipFileId = objectData[record * 5 + 2] & 0xffff;
                openResource((new StringBuffer()).append("/").append(files[zipFileId]).toString());
                zipEntryId = 0;
            }
            if((objectData[record * 5 + 0] & 0xff) == 0)
            {
                // A sprite that is kept through the freeing pass is not read again; only its layer
                // is refreshed.
                if(models[modelId] == null)
                {
                    models[modelId] = new Sprite();
                    models[modelId].load(readRecordBytes(objectData[record * 5 + 3], length), 0);
                }
                refreshLayer(groupMask);
            } else
            if((objectData[record * 5 + 0] & 0xff) == 2)
                tickLevels[textureId] = readRecordBytes(objectData[record * 5 + 3], length);
            else
            if((objectData[record * 5 + 0] & 0xff) == 3)
                tickLevelIds[paletteId] = readRecordBytes(objectData[record * 5 + 3], length);
            else
            if((objectData[record * 5 + 0] & 0xff) == 6)
            {
                byte data[] = readRecordBytes(objectData[record * 5 + 3], length);
                assets[scriptId] = Image.createImage(data, 0, length);
            } else
            if((objectData[record * 5 + 0] & 0xff) == 4)
            {
                int pos = 0;
                byte data[] = readRecordBytes(objectData[record * 5 + 3], length);
                // Format: a count byte, then for each entry a 2-byte big-endian length and that
                // many bytes. 02 00 03 a b c 00 01 d gives arrays of 3 and 1 bytes.
                palettes[levelBytesId] = new byte[data[pos++]][];
                for(int n = 0; n < palettes[levelBytesId].length; n++)
                {
                    palettes[levelBytesId][n] = new byte[(data[pos++] & 0xff) << 8 | data[pos++] & 0xff];
                    System.arraycopy(data, pos, palettes[levelBytesId][n], 0, palettes[levelBytesId][n].length);
                    pos += palettes[levelBytesId][n].length;
                }

            } else
            if((objectData[record * 5 + 0] & 0xff) == 7)
            {
                int pos = 0;
                byte data[] = readRecordBytes(objectData[record * 5 + 3], length);
                // Format: an unsigned count byte, then for each entry a 2-byte big-endian size and
                // that many unsigned 2-byte big-endian values (0 to 65535).
                entities[fileId] = new int[data[pos++] & 0xff][];
                for(int n = 0; n < entities[fileId].length; n++)
                {
                    int size = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                    entities[fileId][n] = new int[size];
                    for(int m = 0; m < size; m++)
                    {
                        int value = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                        entities[fileId][n][m] = value;
                    }

                }

            } else
            if((objectData[record * 5 + 0] & 0xff) == 5)
            {
                int pos = 0;
                byte data[] = readRecordBytes(objectData[record * 5 + 3], length);
                // Unlike types 4 and 7, this count and the values are little-endian. Bytes 03 00
                // give a count of 3, followed by 4 bytes per value.
                int count = data[pos++] & 0xff;
                count |= (data[pos++] & 0xff) << 8;
                dynEntities[symbolId] = new int[count];
                for(int n = 0; n < count; n++)
                    dynEntities[symbolId][n] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 24;

            }
        }
        catch(Exception exception)
        {
            // The failure is swallowed, and a slot may be left null or partly filled.
            exception.printStackTrace();
        }
    }

    // Skips forward to the given offset in the open resource and reads the given number of bytes
    static final byte[] readRecordBytes(int offset, int length)
        throws Exception
    {
        // Only skips forward, so within a file the records must be read in increasing offset
        // order. The ascending scan in tickLoad keeps that order.
        int skip = offset - zipEntryId;
        if(skip > 0)
        {
            skipBytes(skip);
            zipEntryId += skip;
        }
        byte data[] = new byte[length];
        readBytes(data);
        zipEntryId += length;
        return data;
    }

    static final void refreshLayer(int mask)
    {
        // None of these ids is 11 to 16, so this branch always resets the sprite and returns.
        if(modelId == 1 || modelId == 2 || modelId == 0 || modelId == 4 || modelId == 5 || modelId == 6 || modelId == 7 || modelId == 8 || modelId == 10 || modelId == 24 || modelId == 25 || modelId == 26 || modelId == 27 || modelId == 28 || modelId == 29 || modelId == 30 || modelId == 31 || modelId == 32 || modelId == 37 || modelId == 22 || modelId == 21 || modelId == 17)
        {
            models[modelId].reset(-1);
            if(modelId != 11 && modelId != 12 && modelId != 13 && modelId != 14 && modelId != 15 && modelId != 16)
                return;
        }
        // By default only item 0 is enabled. For 11 and 12, a single random item is enabled; an
        // index of 2 gives a mask of 0b100.
        int enabled = 1;
        if(modelId == 11)
            enabled = 1 << randomIndexB();
        if(modelId == 12)
            enabled = 1 << randomIndex();
        int count = 0;
        for(int n = 0; n < models[modelId].size; n++)
            if((enabled & 1 << n) != 0)
            {
                models[modelId].addItem(n, 0, -1, -1);
                count++;
            }

        // The added items are kept only when every item of the sprite was added; otherwise the
        // sprite is reset.
        if(models[modelId].size == count)
        {
            return;
        } else
        {
            models[modelId].reset(-1);
            return;
        }
    }

    static int phase;
    public static Graphics screenGraphics;
    public static int score;
    static int columnOffsets[];
    public static int bonusY;
    public static int botX[];
    public static int botY[];
    public static long frameStart;
    public static int boardOffsetY[];
    public static Sprite models[];
    public static byte tickLevels[][];
    public static Image assets[];
    public static byte tickLevelIds[][];
    public static byte palettes[][][];
    public static int entities[][][];
    public static int dynEntities[][];
    public static int screen;
    public static int level;
    public static boolean usePortal;
    public static boolean loading;
    static String files[];
    static int fileCount[];
    // Five ints per record: [0] type in the low byte, 0x100 once loaded; [1] screen mask;
    // [2] file index in the low 16 bits, level mask above; [3] offset in the file
    static int objectData[];
    static int zipFileId;
    static int zipEntryId;
    static int eOrder;
    static int tickLevelId;
    static int modelId;
    static int textureId;
    static int paletteId;
    static int levelBytesId;
    static int scriptId;
    static int fileId;
    static int symbolId;
}
