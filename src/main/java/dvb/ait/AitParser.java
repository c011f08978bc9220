/*
 * Parses a DVB Application Information Table section into AitEntry values. b accepts a section
 * only when its first byte is the AIT table id 0x74; any other table yields null. parseAitSection
 * passes over the fixed header fields and walks each application's descriptor loop. It takes a
 * base URL from HTTP transport protocol descriptors and a path from tag 0x15, and keeps an entry
 * only when both were found.
 */
package dvb.ait;

import fa.e_2;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import u0.a0_2;

import w1.b_2;
import w1.c_2;

import x0.y_2;

public final class AitParser extends c_2 {
    // Reads the application entries of a section; null when none has both a base URL and a path.
    private static a0_2 parseAitSection(y_2 bitArray) {
        a0_2 container;
        // These 12 bits are the 8-bit table id plus the 4 flag bits before section_length.
        bitArray.r(12);
        int sectionLength = bitArray.h(12);

        // section_length includes the trailing 4-byte CRC, so subtracting 4 keeps the application
        // loop off it.
        int endOfSectionData = bitArray.d() + sectionLength - 4;
        // 44 bits are the application type and the version, section-number and reserved fields
        // before common_descriptors_length.
        bitArray.r(44);
        int commonDescriptorsLength = bitArray.h(12);
        bitArray.s(commonDescriptorsLength);
        // These 16 bits hold the application loop length; the loop is bounded by endOfSectionData
        // instead.
        bitArray.r(16);

        ArrayList<AitEntry> applicationInfo = new ArrayList<>();

        while (bitArray.d() < endOfSectionData) {
            // 48 bits are the application identifier (organisation and application ids).
            bitArray.r(48);
            int controlCode = bitArray.h(8);
            bitArray.r(4);

            int descriptorsLoopLength = bitArray.h(12);
            int nextDescriptorPosition = bitArray.d() + descriptorsLoopLength;
            String baseUrl = null;
            String path = null;
            while (bitArray.d() < nextDescriptorPosition) {
                int descriptorTag = bitArray.h(8);
                int descriptorLength = bitArray.h(8);
                int descriptorEndPosition = bitArray.d() + descriptorLength;

                // Tag 0x02 is the transport protocol descriptor.
                if (descriptorTag == 0x02) {
                    int protocolId = bitArray.h(16);
                    // Passes over the 8-bit transport protocol label.
                    bitArray.r(8);

                    // Protocol id 0x03 is HTTP; other protocols are left unread.
                    if (protocolId == 0x03) {
                        // Each pass overwrites baseUrl, so the last URL base in the descriptor
                        // wins.
                        while (bitArray.d() < descriptorEndPosition) {
                            // Read urlBase.
                            int urlLengthBaseUrl = bitArray.h(8);
                            baseUrl = bitArray.l(urlLengthBaseUrl, e_2.a);

                            // Skip URL extensions
                            int urlExtensionCount = bitArray.h(8);
                            for (int j = 0; j < urlExtensionCount; j++) {
                                int urlExtensionStringLength = bitArray.h(8);
                                bitArray.s(urlExtensionStringLength);
                            }
                        }
                    }
                } else if (descriptorTag == 0x15) {
                    // Tag 0x15 holds the path as the whole descriptor body.
                    path = bitArray.l(descriptorLength, e_2.a);
                }
                // Whatever the tag, the next descriptor starts at descriptorEndPosition, so unread
                // or unknown content is passed over.
                bitArray.p(descriptorEndPosition * 8);
            }

            bitArray.p(nextDescriptorPosition * 8);

            // Entries missing either part are dropped; a base "a/" with path "b" gives the URL
            // "a/b".
            if (baseUrl != null && path != null) {
                applicationInfo.add(new AitEntry(controlCode, baseUrl + path));
            }
        }
        // A null result stands both for no usable entry and, from b, for a non-AIT table.
        container = applicationInfo.isEmpty() ?
                null : new a0_2(applicationInfo);
        return container;
    }

    @Override
    protected a0_2 b(b_2 inputBuffer, ByteBuffer sectionData) {
        // get() consumes the table id only for the check; the reader is built over the backing
        // array and limit, and parseAitSection passes over that id again.
        return sectionData.get() == 0x74 ? parseAitSection(new y_2(sectionData.array(), sectionData.limit())) : null;
    }
}
