/*
 * Scans the set's metadata words and yields each element whose control byte has its high bit
 * clear. It records the slot index in the iterator before each yield, and never reads the final
 * metadata word.
 */
package unnamed

// high bit of every control byte in a metadata word
private const val MSB_MASK = -0x7F7F7F7F7F7F7F80L

class SlotCollector(
    private val table: SetWrapper,
    private val iterator: SetIterator
) {
    suspend fun collect(scope: YieldScope) {
        val controlWords = table.set.metadata
        val lastWordIndex = controlWords.size - 2
        if (lastWordIndex < 0) return
        var wordIndex = 0
        do {
            var wordBits = controlWords[wordIndex]
            // skip words in which no slot is in use
            if (((wordBits.inv() shl 7) and wordBits and MSB_MASK) != MSB_MASK) {
                // Earlier words shift to 0 and read all 8 bytes; the last scanned word shifts to
                // 1, reads 7, and ends the scan.
                val byteCount = 8 - ((wordIndex - lastWordIndex).inv() ushr 31)
                var j = 0
                while (j < byteCount) {
                    if ((wordBits and 0xFFL) < 128L) {
                        // For example, word 2 byte 3 is slot 19.
                        val slot = (wordIndex shl 3) + j
                        iterator.current = slot
                        scope.yieldValue(table.set.elements[slot])
                    }
                    wordBits = wordBits shr 8
                    j++
                }
                if (byteCount != 8) return
            }
            if (wordIndex == lastWordIndex) return
            wordIndex++
        } while (true)
    }
}
