package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Вывод текста
 */
public final class WrappedText {
    public WrappedText() {
        align = Graphics.LEFT;
    }

    /**
     * текст
     */
    private String text;

    /**
     * ширина текста
     */
    private int width;

    /** высота ограничения */
    public int height;

    /**
     * Координаты и выравнивание текста
     */
    private int x, y;
    public int align;

    /**
     * Шрифт текста
     */
    private Font font;

    /**
     * разложенный по строкам текст
     */
    private Vector lines;

    /**
     * текст требует повторной разбивки
     */
    private boolean dirty = true;

    /**
     * устанавливает шрифт
     *
     * @param f шрифт
     */
    public final void setFont(Font f) {
        font = f;
        dirty = true;
    }

    /**
     * Установить ширину блока для отображаемого текста
     *
     * @param w ширина блока
     */
    public final void setWidth(int w) {
        width = w;
        dirty = true;
    }

    /**
     * Установить строку текста
     *
     * @param text текст
     */
    public final void setText(String text) {
        this.text = text;
        dirty = true;
    }

    /**
     * Определение координат блока
     *
     * @param x X координата
     * @param y Y координата
     */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Число пикселов общего блока с текстом
     *
     * @return число пикселов
     */
    public final int getTextHeight() {
        // This is zero until layout has run at least once.
        if (lines == null) {
            return 0;
        }

        return lines.size() * font.getHeight();
    }

    /** draw text w/in free area */
    public final void draw(Graphics g, int delta) {
        // Drawing needs a nonzero height, and delta is passed on as the pixel scroll offset.
        DebugLog.checkOrExit(height != 0, "StaticText2.draw(): height != 0");
        drawLines(g, x, y, y + height, delta);
    }

    public final void drawLines(Graphics g, int x, int y, int yMax, int scrollOffset) {
        if (dirty) {
            layout();
        }

        // задать отображаемую область текста
        g.setClip(x, y, width, yMax - y);

        g.setFont(font);

        // вывести все линии, попавшие в отображаемую область
        int lineHeight = font.getHeight();

        // горизонтальное выравнивание
        if (align == Graphics.HCENTER) {
            x += width >> 1;
        } else if (align == Graphics.RIGHT) {
            x += width;
        }

        // сколько линий не выводить
        int skippedLines = scrollOffset / lineHeight;
        if (skippedLines < 0) {
            return;
        }
        y -= scrollOffset - lineHeight * skippedLines;

        // вывод всех линий
        for (int l = skippedLines; l < lines.size(); l++) {
            if (y > yMax) {
                // ушли за пределы
                return;
            }

            Vector words = (Vector)lines.elementAt(l);
            StringBuffer strToDraw = new StringBuffer();
            int wordCount = words.size();
            if (wordCount > 0) {
                strToDraw.append((String)words.elementAt(0));
                for (int i = 1; i < wordCount; i++) {
                    strToDraw.append(' ');
                    strToDraw.append((String)words.elementAt(i));
                }
            }

            g.drawString(strToDraw.toString(), x, y,
                    Graphics.TOP | align);
            y += lineHeight;
        }
    }

    /**
     * упаковка текста
     */
    public final void layout() {
        if (font == null) {
            font = Font.getDefaultFont();
        }

        int spaceLen = font.charWidth(' ');
        lines = new Vector();
        // The added newline ends the last word, so the loop always places it. It goes on a copy, so
        // the stored text stays as set and a second layout gives the same lines.
        final String text = this.text + '\n';
        final int textLen = text.length();
        int lineWidth = 0;

        StringBuffer wordBuffer = new StringBuffer();
        Vector line = new Vector();

        for (int pos = 0; pos < textLen; pos++) {
            char c = text.charAt(pos);

            // табуляция и возврат каретки пропускаются
            if (c == '\t' || c == '\r') {
                continue;
            }

            if (c != '\n' && c != ' ') {
                wordBuffer.append(c);
            } else {
                // обнаружено завершение слова
                String word = new String(wordBuffer);
                wordBuffer = new StringBuffer();
                int wordWidth = font.stringWidth(word);

                // lineWidth includes a space after each placed word, but the fit test ignores the
                // space after the new word. Consecutive spaces give empty words that still add one
                // space width.
                if (lineWidth + wordWidth <= width) {
                    // слово помещается в текущую строку
                    line.addElement(word);
                    lineWidth += wordWidth + spaceLen;
                } else if (wordWidth > width) {
                    // слово не помещается в пустую строку
                    while (word.length() > 0) {
                        StringBuffer piece = new StringBuffer();
                        int i;
                        for (i = 0; i < word.length(); i++) {
                            piece.append(word.charAt(i));
                            String pieceText = piece.toString();
                            // A piece starting a line holds at least its first character, so the
                            // word shrinks each turn even when one character is wider than width.
                            if (lineWidth + font.stringWidth(pieceText) > width && (i > 0 || lineWidth > 0)) {
                                line.addElement(word.substring(0, i));
                                lines.addElement(line);
                                line = new Vector();
                                lineWidth = 0;
                                word = word.substring(i);
                                break;
                            }
                        }

                        if (i == word.length()) {
                            line.addElement(word);
                            lineWidth += font.stringWidth(word);
                            word = "";
                        }
                    }
                } else {
                    // в следующей строке
                    lines.addElement(line);
                    line = new Vector();
                    line.addElement(word);
                    lineWidth = wordWidth + spaceLen;
                }

                // A newline ends the line after its word has been placed.
                if (c == '\n') {
                    lines.addElement(line);
                    line = new Vector();
                    lineWidth = 0;
                }
            }
        }

        dirty = false;
    }
}
