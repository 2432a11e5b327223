package backend;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The backend stand-in's media: placeholder images (one solid colour each, from the file's
 * name), a placeholder video and its playlist, and PDFs rendered from text.
 */
class Media {

    private static final int IMAGE_WIDTH = 64;
    private static final int IMAGE_HEIGHT = 36;

    /** A small PNG of one solid colour that the name picks. */
    static byte[] png(String name) throws IOException {
        int colour = name.hashCode();
        byte[] row = new byte[1 + IMAGE_WIDTH * 3];
        for (int x = 0; x < IMAGE_WIDTH; x++) {
            // Kept in the middle of the range, so the images are neither black nor white.
            row[1 + x * 3] = (byte) (64 + ((colour >> 16) & 0x7f));
            row[2 + x * 3] = (byte) (64 + ((colour >> 8) & 0x7f));
            row[3 + x * 3] = (byte) (64 + (colour & 0x7f));
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < IMAGE_HEIGHT; y++) {
            raw.write(row);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[raw.size() + 64];
        int length = deflater.deflate(buffer);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(IMAGE_WIDTH).putInt(IMAGE_HEIGHT)
                .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        byte[] data = new byte[length];
        System.arraycopy(buffer, 0, data, 0, length);
        chunk(png, "IDAT", data);
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** An HLS playlist whose one segment is the video file. */
    static byte[] playlist(String videoUrl) {
        return ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\n" + videoUrl
                + "\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8);
    }

    /** A placeholder video file: an MP4 file-type box naming its video. */
    static byte[] video(long id) {
        byte[] name = ("placeholder video " + id).getBytes(StandardCharsets.US_ASCII);
        // The bytes hold only an ftyp box, with no moov box or media data, so unlike a real MP4
        // file no player can decode a frame from it.
        return ByteBuffer.allocate(16 + name.length).putInt(16 + name.length).put("ftyp".getBytes(StandardCharsets.US_ASCII))
                .put("isom".getBytes(StandardCharsets.US_ASCII)).putInt(0).put(name).array();
    }

    /** A PDF with the title and then each line, wrapped to the page and onto more pages. */
    static byte[] pdf(String title, List<String> lines) throws IOException {
        PDFont font = PDType1Font.HELVETICA;
        float fontSize = 12;
        float margin = 56;
        try (PDDocument document = new PDDocument()) {
            List<String> wrapped = new ArrayList<>();
            for (String line : lines) {
                StringBuilder current = new StringBuilder();
                for (String word : line.replaceAll("[^\\x20-\\x7e]", " ").split(" ")) {
                    String next = current.length() == 0 ? word : current + " " + word;
                    if (font.getStringWidth(next) / 1000 * fontSize > PDRectangle.LETTER.getWidth() - 2 * margin && current.length() > 0) {
                        wrapped.add(current.toString());
                        current = new StringBuilder(word);
                    } else {
                        current = new StringBuilder(next);
                    }
                }
                wrapped.add(current.toString());
                wrapped.add("");
            }
            int linesPerPage = (int) ((PDRectangle.LETTER.getHeight() - 2 * margin - 40) / (fontSize * 1.4f));
            int index = 0;
            do {
                PDPage page = new PDPage(PDRectangle.LETTER);
                document.addPage(page);
                try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                    stream.beginText();
                    stream.newLineAtOffset(margin, PDRectangle.LETTER.getHeight() - margin);
                    if (index == 0) {
                        stream.setFont(PDType1Font.HELVETICA_BOLD, 20);
                        stream.showText(title.replaceAll("[^\\x20-\\x7e]", " "));
                        stream.newLineAtOffset(0, -40);
                    }
                    stream.setFont(font, fontSize);
                    for (int n = 0; n < linesPerPage && index < wrapped.size(); n++, index++) {
                        stream.showText(wrapped.get(index));
                        stream.newLineAtOffset(0, -fontSize * 1.4f);
                    }
                    stream.endText();
                }
            } while (index < wrapped.size());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }
}
