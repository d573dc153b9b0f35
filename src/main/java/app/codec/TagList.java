package app.codec;

import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class TagList {

    private final List<TagEntry> tags = new ArrayList<>();

    public enum TagType {
        CRYPTOGRAM((byte) 0x85),
        LENGTH_EXPECTED((byte) 0x97),
        MAC((byte) 0x8E),
        STATUS_WORD((byte) 0x99),
        ALGORITHM_INFO((byte) 0xCD);

        private final byte tagByte;

        private TagType(byte tagByte) {
            this.tagByte = tagByte;
        }

        public final byte getByte() {
            return this.tagByte;
        }

        public static TagType fromByte(byte tagByte) {
            for (TagType type : TagType.values()) {
                if (type.tagByte == tagByte) {
                    return type;
                }
            }
            throw new EnumConstantNotPresentException(TagType.class, HexUtils.toHex(tagByte));
        }
    }

    public TagList(List<TagEntry> tagList) {
        tags.addAll(tagList);
    }

    public TagList(TagEntry... tags) {
        this(Arrays.asList(tags));
    }

    /**
     * Add a tag to the tag list.
     *
     * @param tag a tag entry
     */
    public void addTag(TagEntry tag) {
        tags.add(tag);
    }

    /**
     * Parse a byte array to a tag list.
     *
     * @param encoded byte array of encoded tags
     * @return a tag list
     */
    public static TagList parse(byte[] encoded) {
        return new TagList(readTags(encoded));
    }

    /**
     * Get a tag entry by tag type.
     *
     * @param type the type of tag
     * @return a specific tag entry, or <code>null</code> if this tag type is not present in this
     *         tag list
     */
    public TagEntry getTag(TagType type) {
        for (TagEntry e : tags) {
            if (e.getType() == type) {
                return e;
            }
        }
        return null;
    }

    /**
     * Get a byte array representation of the tag list.
     *
     * @return a byte array of encoded tags
     */
    public byte[] toBytes() {
        FluentOutputStream out = new FluentOutputStream();
        for (TagEntry e : tags) {
            out.write(e.encode());
        }
        return out.toByteArray();
    }

    /**
     * Get a byte array representation excluding any MAC tags.
     *
     * @return the tag list as a byte array, excluding any MAC tags
     */
    public byte[] toBytesWithoutMac() {
        FluentOutputStream out = new FluentOutputStream();
        for (TagEntry e : tags) {
            if (e.getType() != TagType.MAC) {
                out.write(e.encode());
            }
        }
        return out.toByteArray();
    }

    private static List<TagEntry> readTags(byte[] encoded) {
        List<TagEntry> tagList = new ArrayList<>();
        SeosInputStream in = new SeosInputStream(encoded);
        try {
            SeosObject obj = in.readObject();
            while (obj != null) {
                addTagObject(tagList, obj);
                obj = in.readObject();
            }
        } catch (IOException e) {
            throw new SeosException(
                    "Failed to read tag list from stream, data: " + HexUtils.toHex(encoded), e);
        }
        return tagList;
    }

    private static void addTagObject(List<TagEntry> tagList, SeosObject tagObj) {
        try {
            TagType tagType = TagType.fromByte((byte) tagObj.seosTag().tag());
            TagEntry entry = new TagEntry(tagType, tagObj.seosData());
            tagList.add(entry);
        } catch (EnumConstantNotPresentException e) {
            // ignore unknown tags
            return;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        Iterator<TagEntry> iter = tags.iterator();
        while (iter.hasNext()) {
            sb.append(iter.next());
            if (iter.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append('}');
        return sb.toString();
    }

}
