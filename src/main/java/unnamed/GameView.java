package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Данный класс предоставляет графический контекст для отрисовки, а также
 * передает события клавиш и указателя.
 */
public final class GameView extends GameCanvas {

    /**
     * ресайз картинки
     *
     * @param img источник
     * @param width новая ширина
     * @param height новая длина
     * @return ссылка на новое изображение
     */
    public static Image scaleImage(Image img, int width, int height) {
        // исходные размеры изображения
        int imgSrcW = img.getWidth();
        int imgSrcH = img.getHeight();

        Image tmpImage;
        Graphics tmpG;

        // сначала сжать по ширине
        {
            // The first pass samples columns. stepW is the source-to-target width ratio in 16.16
            // fixed point, starting at half a step; scaling 200 to 100 gives a stepW of 131072 and
            // takes source columns 1, 3, 5 and so on.
            tmpImage = Image.createImage(width, imgSrcH);
            tmpG = tmpImage.getGraphics();
            int stepW = (imgSrcW << 16) / width;
            for (int i = 0, accuW = stepW / 2; i < width; i++, accuW += stepW) {
                tmpG.setClip(i, 0, 1, imgSrcH);
                // With the clip set to a single column, drawing the source shifted left by the
                // sampled index puts exactly that source column at i.
                tmpG.drawImage(img, i - (accuW >> 16), 0,
                        Graphics.LEFT | Graphics.TOP);
            }
        }

        // теперь по длине
        img = Image.createImage(width, height);
        tmpG = img.getGraphics();
        // The second pass does the same per row on the width-scaled image; for example, scaling 60
        // rows to 120 gives a stepH of 32768 and repeats each row twice.
        int stepH = (imgSrcH << 16) / height;
        for (int i = 0, accuH = stepH / 2; i < height; i++, accuH += stepH) {
            tmpG.setClip(0, i, width, 1);
            tmpG.drawImage(tmpImage, 0, i - (accuH >> 16),
                    Graphics.LEFT | Graphics.TOP);
        }

        return (img);
    }

    // общий для всех классов графический контекст
    public final Graphics graphics;

    /**
     * текущие размеры canvas
     */
    public int width;
    public int height;

    /** время последнего нажатия указателя */
    private long lastPressTime;

    /**
     * создает объект
     */
    public GameView() {
        // вызов конструктора
        super(false);

        lastPressTime = System.currentTimeMillis();

        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

        // полноэкранный режим до получения контекста: смена режима может заменить буфер canvas
        setFullScreenMode(true);

        // сохранить контекст для последующего использования
        graphics = super.getGraphics();
    }

    /**
     * @inheritDoc
     */
    public final Graphics getGraphics() {
        return graphics;
    }

    /**
     * Обновить размеры экрана
     */
    public final void updateSize() {
        width = super.getWidth();
        height = super.getHeight();

        int shortSide = (width > height) ? height : width;
        int longSide = (width > height) ? width : height;

        // длинная сторона не больше 4/3 короткой
        int maxLongSide = shortSide << 2;
        maxLongSide /= 3;

        if (longSide > maxLongSide) {
            longSide = maxLongSide;
        }

        if (width == shortSide) {
            height = longSide;
        } else {
            width = longSide;
        }
    }

    /**
     * Сброс области отсечения
     */
    public final void resetClip() {
        graphics.setClip(0, 0, width, height);
    }

    /**
     * Очистка Canvas
     */
    public final void clearScreen() {
        // очистить контекст
        resetClip();
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, width, height);
    }

    /**
     * область отрисовки в canvas
     */
    public final void applyClip() {
        graphics.setClip(0, 0, width, height);
    }

    /** Отрисовка полосы прогресса */
    public final void drawProgressBar(int x, int y, int width, int height, int per,
            boolean yAxis) {
        // рамка
        graphics.setColor(0xffffff);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0x000000);
        graphics.drawRect(x, y, width, height);

        // просчитываем размеры полосы
        int padding = ((yAxis) ? width : height) >> 2;
        x += padding;
        y += padding;
        width -= padding << 1;
        height -= (padding << 1) - 1;

        // заполняем линию
        graphics.setColor(0xffd700);
        graphics.fillRect(x, y, width, height);

        // текущее значение
        graphics.setColor(0x3cb371);
        if (yAxis) {
            height = (height * per) / 100;
            graphics.fillRect(x, y, width, height);
        } else {
            width = (width * per) / 100;
            graphics.fillRect(x, y, width, height);
        }
    }

    /**
     * Обработка нажатия клавиши
     *
     * @param keyCode код нажатой клавиши
     */
    public final void keyPressed(int keyCode) {
        MainCanvas.enqueueEvent(TaskCommand.createKeyPressed(keyCode));
    }

    /** @inheritDoc */
    public final void keyRepeated(int keyCode) {
        MainCanvas.enqueueEvent(TaskCommand.createKeyRepeated(keyCode));
    }

    /** @inheritDoc */
    public final void pointerDragged(int x, int y) {
        MainCanvas.pushPointerEvent(TaskCommand.createPointerDragged(x, y));
    }

    /** @inheritDoc */
    public final void pointerPressed(int x, int y) {
        // нажатия чаще 500 мс не передаются
        long now = System.currentTimeMillis();
        // lastPressTime is updated even for dropped presses, so a run of presses each under 500 ms
        // apart is swallowed after the first.
        if (now - lastPressTime >= 500) {
            MainCanvas.pushPointerEvent(TaskCommand.createPointerPressed(x, y));
        }
        lastPressTime = now;
    }

    /** @inheritDoc */
    public final void pointerReleased(int x, int y) {
        MainCanvas.enqueueEvent(TaskCommand.createPointerReleased(x, y));
    }

    /** @inheritDoc */
    public final void flushGraphics() {
        super.flushGraphics();
    }
}
