/*
 * Holds a scrollable vertical list of widgets in parallel per-item arrays, where itemIndex points
 * each item into the separate store for its type (text blocks, images, checkbox and radio states).
 * The add and set methods fill those arrays and mark the layout dirty when sizes can change.
 * layout() then turns fonts, texts and images into item positions, heights, scroll limits and the
 * scrollbar thumb. paint() draws only the items that overlap the view at scrollOffset. selectItem,
 * moveNext, movePrevious, scrollBy and getItemAt all read the layout arrays; selectItem runs
 * layout itself, and height has to be assigned by the caller before the first layout.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu
{
        /**
         * Type codes stored in itemTypes; layout(), paint() and getItemContentWidth() switch on
         * them to choose sizing and drawing.
         */
        public static final int TYPE_BUTTON = 51;
        public static final int TYPE_IMAGE = 53;
        public static final int TYPE_TEXTBLOCK = 56;
        public static final int TYPE_CHECKBOX = 54;
        public static final int TYPE_RADIOBUTTON = 55;
        public static final int TYPE_SEPARATOR = 57;
        public static final int TYPE_LABEL = 52;
        public static final int TYPE_DROPDOWN = 58;
        /**
         * Colours cycled by item position in paint(); entry 2 also fills the selection highlight
         * behind unframed items and entry 1 the backing of a selected image.
         */
        private static final int[] palette = {0xA6A590, 0xC94031, 0xB36C3F, 0xEEC880, 0x8E9B65, 0xB26E80};
        public int itemCount;                        // число элементов
        private int textBlockCount;                  	// число WrappedText в textBlocks
        private int buttonCount;                 		// число кнопок
        private int imageCount;            	// число элементов в массиве images
        private int labelCount;            		// число лейблов
        private int checkboxCount;				// число элементов в массиве checkStates
        private int radioCount;					// число элементов в массиве radioStates
        private int[] itemTypes;      		// тип виджета на экране (кнопка,картинка,текст,...)
        private int[] itemIndex;         		// индекс каждого виджета в массиве своего типа
        private boolean[] itemSelectable;  	// возможность фокуса на данном элементе
        private String[] itemTexts;         		// текст для кнопок, лейблов, чекбоксов ...
        private Font[] itemFonts;    		// шрифт для кнопок, лейблов, чекбоксов ...
        private int[] itemBackColors;    	// цвет фона  для каждого элемента
        /**
         * Per-item text alignment, LEFT from addItem; only text blocks use it.
         */
        private int[] itemAligns;     
        private Image[] images;           			// изображения
        private int[] imageWidths;          	// заданная ширина изображения
        private int[] imageHeights;               	// заданная высота изображения (если картинки нет)
        private WrappedText[] textBlocks;        	// таблица текстовых блоков
        /**
         * Checked flags per checkbox slot, reached through itemIndex, so slot and item number
         * differ once other items are mixed in.
         */
        private boolean[] checkStates;    
        /**
         * Checked flags per radio slot, reached through itemIndex; setRadioChecked changes only
         * the named slot, so keeping one radio checked is up to the caller.
         */
        private boolean[] radioStates;     
        /**
         * Screen position of the menu; item coordinates are relative to it and it is added only at
         * draw and hit-test time, so moving the menu needs no new layout.
         */
        private int left;
        private int top;       
        /**
         * -1 until setWidth or the first layout, which then fits it to the widest item content.
         */
        private int width;      
        /**
         * Public and read by layout for the item area, scroll step and separator thickness; it is
         * -1 from the constructor, so it must be assigned before layout.
         */
        public int height;
        /**
         * Total laid-out height of all items including gutters: the final running y of layout().
         */
        private int contentHeight;
        /**
         * padding, indent, margin and gutter are all set by layout to width / 80, at least 1 for a
         * non-negative width.
         */
        private int padding;
        private int indent;
        private int margin;
        private int gutter;
        /**
         * Largest allowed scrollOffset: contentHeight - itemAreaHeight - 1, raised to 0 when
         * everything fits.
         */
        private int maxScroll;
        /**
         * Content pixels scrolled above the view; scrollBy, the move methods and selectItem keep
         * it within 0..maxScroll.
         */
        private int scrollOffset;     
        /**
         * Item top-left in content coordinates relative to the menu, before scrollOffset is
         * subtracted; reallocated to itemCount on each dirty layout.
         */
        private int[] itemX;     
        private int[] itemY;     
        private int[] itemWidths;     // ширина каждого элемента
        private int[] itemHeights;     // высота каждого элемента
        /**
         * Used for any item whose itemFonts entry is null.
         */
        private Font defaultFont;
        private boolean dirty;  // нужен пересчёт раскладки
        private int separatorColor;   // цвет разделительных линий
        private Font titleFont;  // шрифт для заголовка меню
        private int titleColor = 0;  // цвет текста заголовка меню
        private String title;
        private int scrollStep;    		// шаг прокрутки в пикселях
        private int pageStep;   // шаг прокрутки страницы
      
        /**
         * Caller-defined number per item, -1 from addItem; nothing in layout or drawing reads it.
         */
        private int[] itemValues;
        /**
         * Title font height when a title is set, else 0; the item area starts this far below top.
         */
        private int titleHeight;
        /**
         * Set in layout: innerLeft is 0, innerTop and clipTop equal titleHeight, and contentRight
         * and clipRight equal width minus scrollbarWidth.
         */
        private int innerLeft;
        private int innerTop;
        private int contentRight;
        private int itemAreaHeight;
        private int clipRight;
        private int clipTop;
        /**
         * Scrollbar strip width, also removed from the hit-test band and from the text width.
         */
        private int scrollbarWidth;
        /**
         * Same value as itemAreaHeight; scrollByFraction divides by it.
         */
        private int viewHeight;
        /**
         * Scrollbar thumb length from layout, at least 2.
         */
        private int scrollbarThumb;
        /**
         * Flipped each time the selected button is painted, so its cursor line appears on every
         * other paint.
         */
        private boolean blinkOn;
    public int selected = -1;		// если позиция не задана,
    								// то первый выбираемый видимый элемент выбирается в paint()
    public int backColor = 0;
    /**
     * Text colour of unselected buttons, text blocks and labels; selected ones are drawn in black.
     */
    public int textColor = 0xDEDEDE;

    /**
     * Starts with room for 20 items and 10 slots per type store; the add methods pass each array
     * through a MainCanvas grow helper with the current count before writing.
     */
    public ListMenu()
    {
        this.dirty = true;
        this.separatorColor = 0x000000;
        this.itemTypes = new int[20];
        this.itemIndex = new int[20];
        this.itemSelectable = new boolean[20];
        this.itemValues = new int[20];
        this.itemTexts = new String[20];
        this.itemFonts = new Font[20];
        this.itemBackColors = new int[20];
        this.itemAligns = new int[20];
        this.images = new Image[10];
        this.imageWidths = new int[10];
        this.imageHeights = new int[10];
        this.checkStates = new boolean[10];
        this.radioStates = new boolean[10];
        this.defaultFont = Font.getFont(Font.FONT_STATIC_TEXT);
        this.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.selected = -1;
      	this.width = -1;
      	this.height = -1;
    }

    /**
     * Only adding or removing a title marks the layout dirty, since only that changes titleHeight;
     * swapping one title text for another keeps the current layout.
     */
    public final void setTitle(final String value)
    {
        if ((this.title == null && value != null) || (this.title != null && value == null))
        {
            this.dirty = true;
        }
        this.title = value;
    }

    public final void setPosition(final int x, final int y)
    {
        this.left = x;
        this.top = y;
    }


    /**
     * Passing -1 makes the next layout fit the width to the content again.
     */
    public final void setWidth(final int value)
    {
         this.width = value;
        this.dirty = true;
    }

    /**
     * Runs layout first so itemY and itemHeights are current, then selects itemNum and scrolls
     * only as far as needed to show it; itemNum must be a valid item number.
     */
    public final void selectItem(final int itemNum)
    {
        this.layout();
        this.selected = itemNum;
        // Wholly outside the view: the item's top goes to the view top, capped at maxScroll. For
        // itemY 300 and maxScroll 250, scrollOffset becomes 250.
        if (!this.isItemVisible(itemNum))
        {
            this.scrollOffset = this.itemY[itemNum];
            if (this.scrollOffset > this.maxScroll)
            {
                this.scrollOffset = this.maxScroll;
            }
        }
        else if (this.itemY[itemNum] - this.scrollOffset < 0 && this.itemY[itemNum] + this.itemHeights[itemNum] < this.scrollOffset + this.pageStep)
        {
            // Top cut off above the view while the bottom is inside: scroll up by the hidden part,
            // if less than a page, so the top edge lines up with the view.
            final int offset = this.scrollOffset - this.itemY[itemNum];
            if (offset < this.pageStep)
            {
                this.scrollOffset -= offset;
            }
        }
        else if (this.itemY[itemNum] > this.scrollOffset && this.itemY[itemNum] + this.itemHeights[itemNum] >= this.scrollOffset + this.pageStep)
        {
            // Bottom past the view: scroll down by the overhang if less than a page. With
            // scrollOffset 100, pageStep 200, itemY 280 and height 40, the overhang is 20 and
            // scrollOffset becomes 120.
            final int offset = this.itemY[itemNum] + this.itemHeights[itemNum] - (this.scrollOffset + this.pageStep);
            if (offset < this.pageStep)
            {
                this.scrollOffset += offset;
            }
        }
    }

    public final int getItemType(final int itemNum)
    {
        return this.itemTypes[itemNum];
    }

    /**
     * The soft key index is returned first. A hit on a selectable item returns 1000 + item number,
     * and callers subtract 1000 to get the item. Everything else goes to MainCanvas.scrollBarZoneAt.
     */
    public final int getItemAt(final int x, final int y)
    {
        final int button = MainCanvas.softKeyAt(x, y);
        if (button != -1)
        {
            return button;
        }
        // Hits count only inside the content band, inset by padding on both sides and excluding
        // the scrollbar, and below the title; other points go straight to scrollBarZoneAt.
        if (x >= this.left + this.innerLeft + this.padding && x < this.left + this.innerLeft + this.width - this.padding - this.scrollbarWidth && y > this.top + this.titleHeight)
        {
            final int readY = y - this.top - this.titleHeight;
            int i = 0;
            // Converts to content coordinates. For example, y 50, top 0, titleHeight 20 and
            // scrollOffset 100 give contentY 130.
            int contentY = readY + this.scrollOffset;
            // Items are in ascending itemY, so a contentY above the current item's top lies in the
            // gutter gap before it and the scan stops with no hit.
            while (i < this.itemCount)
            {
                if (contentY < this.itemY[i])
                {
                    break;
                }
                if (contentY < this.itemY[i] + this.itemHeights[i])
                {
                    if (this.itemSelectable[i])
                    {
                        return 1000 + i;
                    }
                    // A hit on a non-selectable item falls through to scrollBarZoneAt.
                    break;
                }
                else
                {
                    ++i;
                }
            }
        }
        // Reached for every point not on a selectable item, with the scrollbar strip's screen
        // origin and the current scroll state; its result is returned unchanged.
        return MainCanvas.scrollBarZoneAt(x, y, this.left + this.clipRight, this.top + this.clipTop, this.scrollbarWidth, this.viewHeight, this.scrollOffset, this.contentHeight, this.scrollbarThumb);
    }

    /**
     * Steps the selection up: the nearest selectable item above it is chosen while every item in
     * between is still visible; otherwise the view scrolls up by scrollStep and the scan continues
     * in the new view. Every path returns true, including the noWrap stop at the top.
     */
    public final boolean movePrevious(final boolean noWrap)
    {
        if (this.selected != -1)
        {
            int i = this.selected - 1;
            while (i >= 0 && this.isItemVisible(i))
            {
                if (this.itemSelectable[i])
                {
                    this.selectItem(i);
                    return true;
                }
                --i;
            }
        }
        
        // сдвигаем scrollOffset на scrollStep вверх
        int startIndex;
        final int newOffset = this.scrollOffset - this.scrollStep;
        // Scrolling would pass the top. If not at the top yet, it clamps to 0. If already at 0, a
        // set noWrap leaves everything unchanged, and otherwise the menu jumps to maxScroll.
        if (newOffset < 0)
        {
            if (this.scrollOffset > 0)
            {
                this.scrollOffset = 0;
                // Clamped or wrapped, the scan begins at the last item.
                startIndex = this.itemCount;
            }
            else
            {
                if (noWrap)
                {
                    return true;
                }
                this.scrollOffset = this.maxScroll;
                startIndex = this.itemCount;
            }
        }
        else
        {
            this.scrollOffset = newOffset;
            // After a plain scroll the search resumes above the old selection; with no selection
            // startIndex is -1, the loop doesn't run and only the offset moves.
            startIndex = this.selected;
        }
        
        // Reaching an item outside the view ends the move; the selection is cleared only when it
        // has itself scrolled out, which lets paint() choose the first visible selectable item.
        for (int j = startIndex - 1; j >= 0; --j) 
        {
            if (!this.isItemVisible(j))
            {
                if (this.selected != -1 && !this.isItemVisible(this.selected))
                {
                    this.selected = -1;
                }
                return true;
            }
            if (this.itemSelectable[j])
            {
                this.selectItem(j);
                return true;
            }
        }
        return true;
    }

    /**
     * Mirror of movePrevious going down: the nearest visible selectable item below the selection
     * first, else scroll by scrollStep, clamped at maxScroll or wrapped to 0, and scan on. Every
     * path returns true.
     */
    public final boolean moveNext(final boolean noWrap)
    { 
        if (this.selected != -1)
        {
            int i = this.selected + 1;
            while (i < this.itemCount && this.isItemVisible(i))
            {
                if (this.itemSelectable[i])
                {
                    this.selectItem(i);
                    return true;
                }
                ++i;
            }
        }

        // сдвигаем scrollOffset на scrollStep вниз
        int startIndex;
        final int newOffset = this.scrollOffset + this.scrollStep;
        // Reaching maxScroll clamps there. If already there, a set noWrap leaves everything
        // unchanged, and otherwise the list goes back to the top and scans from item 0.
        if (newOffset >= this.maxScroll)
        {
            if (this.scrollOffset >= this.maxScroll)
            {
                if (noWrap)
                {
                    return true;
                }
                this.scrollOffset = 0;
                startIndex = 0;
            }
            else
            {
                this.scrollOffset = this.maxScroll;
                // With no selection startIndex becomes 0, so the scan starts from the first item.
                startIndex = this.selected + 1;
            }
        }
        else
        {
            this.scrollOffset = newOffset;
            startIndex = this.selected + 1;
        }

        // Stops at the first item below the view; an out-of-view selection is dropped so paint()
        // can pick a new one.
        for (int j = startIndex; j < this.itemCount; ++j)
        {
            if (!this.isItemVisible(j))
            {
                if (this.selected != -1 && !this.isItemVisible(this.selected))
                {
                    this.selected = -1;
                }
                return true;
            }
            if (this.itemSelectable[j])
            {
                this.selectItem(j);
                return true;
            }
        }
        return true;
    }

    /**
     * Pages by pageStep, the item area height; scrollDown does the same downward.
     */
    public final boolean scrollUp()
    {
        return this.scrollBy(-this.pageStep);
    }

    public final boolean scrollDown()
    {
        return this.scrollBy(this.pageStep);
    }

    /**
     * Scales a distance measured against viewHeight to content pixels: numerator 30 with
     * contentHeight 600 and viewHeight 200 scrolls 90. A viewHeight of 0 makes the division throw
     * ArithmeticException.
     */
    public final boolean scrollByFraction(final int numerator)
    {
        return this.scrollBy(numerator * this.contentHeight / this.viewHeight);
    }

    /**
     * Moves the offset, clamps it to 0..maxScroll and keeps a selection that is still visible.
     * Otherwise it scans from item 0 for a selectable item and clears the selection at the first
     * item outside the view; when item 0 has scrolled out that happens at once, and paint() later
     * picks the first visible selectable item. Every path returns true.
     */
    private boolean scrollBy(final int amount)
    {
        this.scrollOffset += amount;
        if (this.scrollOffset < 0)
        {
            this.scrollOffset = 0;
        }
        if (this.scrollOffset > this.maxScroll)
        {
            this.scrollOffset = this.maxScroll;
        }
        if (this.selected != -1 && this.isItemVisible(this.selected))
        {
            return true;
        }
        for (int i = 0; i < this.itemCount; ++i)
        {
            if (!this.isItemVisible(i))
            {
                this.selected = -1;
                return true;
            }
            if (this.itemSelectable[i])
            {
                this.selectItem(i);
                return true;
            }
        }
        return true;
    }

    /**
     * The WrappedText itself is built in layout(), which sizes textBlocks by textBlockCount.
     */
    public final int addTextBlock()
    {
        final int item = this.addItem(TYPE_TEXTBLOCK);
        // The slot number is the count of text blocks added before this one, so slots follow add
        // order.
        this.itemIndex[item] = this.textBlockCount++;
        return item;
    }

    public final int addTextBlock(final String text)
    {
        // setItemText also marks the layout dirty.
        final int item = this.addTextBlock();
        this.setItemText(item, text);
        return item;
    }

    public final int addImage()
    {
        // Image stores are grown alongside the item arrays; the image itself is supplied later
        // through setItemImage.
        this.images = MainCanvas.growImageArray(this.images, this.imageCount);
        this.imageWidths = MainCanvas.growIntArray(this.imageWidths, this.imageCount);
        this.imageHeights = MainCanvas.growIntArray(this.imageHeights, this.imageCount);
        final int item = this.addItem(TYPE_IMAGE);
        this.itemIndex[item] = this.imageCount++;
        return item;
    }

    public final int addButton()
    {
        final int item = this.addItem(TYPE_BUTTON);
        this.itemIndex[item] = this.buttonCount++;
        // Empty text and back colour -2, which paint() reads as this item's palette colour;
        // buttons get an outer frame whatever their back colour.
        this.itemTexts[item] = "";
        this.itemBackColors[item] = -2;
        return item;
    }

    /**
     * The label's text comes later through setItemText; paint() centres it on the whole menu
     * width.
     */
    public final int addLabel()
    {
        final int item = this.addItem(TYPE_LABEL);
        this.itemIndex[item] = this.labelCount++;
        return item;
    }

    public final int addCheckbox(final String text)
    {
        final int item = this.addItem(TYPE_CHECKBOX);
        this.checkStates = MainCanvas.growBooleanArray(this.checkStates, this.checkboxCount);
        this.itemTexts[item] = text;
        this.itemIndex[item] = this.checkboxCount++;
        return item;
    }

    public final int addRadio(final String text)
    {
        final int item = this.addItem(TYPE_RADIOBUTTON);
        this.radioStates = MainCanvas.growBooleanArray(this.radioStates, this.radioCount);
        this.itemTexts[item] = text;
        this.itemIndex[item] = this.radioCount++;
        return item;
    }

    public final void setItemValue(final int itemNum, final int value)
    {
        this.itemValues[itemNum] = value;
    }

    /**
     * For text blocks and labels -1 means no frame or fill, -2 the item's palette colour, anything
     * else an RGB colour. layout() reads it to centre text blocks but this doesn't mark the layout
     * dirty, so set it before the next layout.
     */
    public final void setItemBackColor(final int itemNum, final int color)
    {
        this.itemBackColors[itemNum] = color;
    }

    public final int getItemValue(final int itemNum)
    {
        return this.itemValues[itemNum];
    }

    public final void setItemSelectable(final int itemNum, final boolean selectable)
    {
        // Affects hit-testing, navigation and paint()'s choice of a default selection, none of
        // which need a new layout.
        this.itemSelectable[itemNum] = selectable;
    }

    /**
     * itemNum must name a radio item. itemIndex maps it to the radio slot.
     */
    public final void setRadioChecked(final int itemNum, final boolean checked)
    {
        this.radioStates[this.itemIndex[itemNum]] = checked;
    }

    public final boolean isRadioChecked(final int itemNum)
    {
        return this.radioStates[this.itemIndex[itemNum]];
    }

    public final void setItemText(final int itemNum, final String text)
    {
        // Marks dirty because wrapped text height and auto-fit width both depend on the text.
        this.itemTexts[itemNum] = text;
        this.dirty = true;
    }

    public final String getItemText(final int itemNum)
    {
        return this.itemTexts[itemNum];
    }

    public final void setItemFont(final int itemNum, final Font font)
    {
        // Doesn't mark the layout dirty, though heights come from item fonts; a change shows in
        // sizes only after something else triggers layout.
        this.itemFonts[itemNum] = font;
    }

    public final void setItemImage(final int itemNum, final Image image)
    {
        // Ignored unless the item is an image. It doesn't mark the layout dirty while an image
        // item's height comes from its image, so set it before layout.
        switch (this.itemTypes[itemNum])
        {
            case TYPE_IMAGE:
            {
                this.images[this.itemIndex[itemNum]] = image;
            }
        }
    }

    public final void setImageSize(final int itemNum, final int width, final int height)
    {
        // Only image items are affected; layout uses the stored height only while the slot has no
        // image.
        switch (this.itemTypes[itemNum])
        {
            case TYPE_IMAGE:
            {
                this.dirty = true;
                this.imageWidths[this.itemIndex[itemNum]] = width;
                this.imageHeights[this.itemIndex[itemNum]] = height;
            }
        }
    }

    /**
     * itemNum must name a checkbox item; itemIndex maps it to the checkbox slot.
     */
    public final void setCheckboxChecked(final int itemNum, final boolean checked)
    {
        this.checkStates[this.itemIndex[itemNum]] = checked;
    }

    public final boolean isCheckboxChecked(final int itemNum)
    {
        return this.checkStates[this.itemIndex[itemNum]];
    }

    /**
     * Recomputes geometry only when dirty: fits the width, derives scrollbar, padding and step
     * sizes, stacks every item top to bottom with a gutter above and below each, and finally sets
     * contentHeight, maxScroll and the thumb length. The item arrays and textBlocks are rebuilt
     * from scratch on each pass.
     */
    public final void layout()
    {
        if (this.dirty)
        {
            this.itemX = new int[this.itemCount];
            this.itemY = new int[this.itemCount];
            this.itemWidths = new int[this.itemCount];
            this.itemHeights = new int[this.itemCount];
            // Auto-fit takes the widest getItemContentWidth; checkboxes, radios, separators and
            // dropdowns count as 0. Each image item needs its image set here, because its width is
            // read directly.
            if (this.width == -1)
            {
                 int maxWidth = 0;
                 for (int i = 0; i < this.itemCount; i++)
                 {							// найдем максимальную ширину элемента
                        final int itemWidth = this.getItemContentWidth(i);
                    if (itemWidth > maxWidth)
                    {
                        maxWidth = itemWidth;
                    }                        
                 }
                 this.width = maxWidth;
           }                  
            this.titleHeight = ((this.title != null) ? this.titleFont.getHeight() : 0);
            // Scrollbar width is width / 50, at least 2; with pointer input width / 40, at least
            // 4. A 240 px menu gets 4 px, or 6 px with a pointer.
            int scrollbarWidth = this.width / 50;
            	if ((MainCanvas.hasPointerEvents())) {
            		scrollbarWidth = this.width / 40; 
            		if(scrollbarWidth<4) scrollbarWidth =  4;
            	} else if (scrollbarWidth < 2) {
                	scrollbarWidth = 2;
            	}
            	this.scrollbarWidth = scrollbarWidth;
                // Both are the height below the title, which is why height must already be
                // assigned.
                this.itemAreaHeight = this.height - this.titleHeight;
                this.viewHeight = this.height - this.titleHeight;
                this.contentRight = this.width - scrollbarWidth;
                this.innerLeft = 0;
                this.innerTop = this.titleHeight;
                this.clipRight = this.width - scrollbarWidth;
                this.clipTop = this.innerTop;
            	// Line scrolling moves a tenth of the menu height; page scrolling moves a full
            	// item area.
            	this.scrollStep = this.height / 10;
            	this.pageStep = this.itemAreaHeight;
            	this.textBlocks = new WrappedText[this.textBlockCount];		// textBlockCount - кол-во текстовых блоков, созданных функцией this.addTextBlock()
            	// Padding is width / 80 with a floor of 1; margin, indent and gutter copy it, so a
            	// 240 px menu gets 3 everywhere.
            	this.padding = this.width / 80;
            if (this.padding == 0)
            {
                this.padding = 1;
            }
            this.margin = (this.indent = (this.gutter = this.padding));
            int y = this.indent;
            // Every item starts at the same left edge, here 3 + 3 + 2 = 8 for a 240 px menu, and
            // all but separators get textWidth.
            int itemLeft = this.padding + this.gutter + 2;
            final int textWidth = this.getTextWidth();
         	
            for (int j = 0; j < this.itemCount; ++j)
            {
                this.itemX[j] = itemLeft;
                this.itemWidths[j] = textWidth;
                
                // Each item sits one gutter below the running y, and y advances by its height plus
                // two gutters. With indent and gutter 3, item 0 is at 6; a 20 px item moves y to
                // 29, so item 1 is at 32.
                this.itemY[j] = y + this.gutter;
                final int index = this.itemIndex[j];
                switch (this.itemTypes[j])
                {
                    case TYPE_BUTTON:
                    {
                        // Buttons are one font line plus 5 px.
                        this.itemHeights[j] = this.getItemFont(j).getHeight() + 5;
                        break;
                    }
                    // Text is wrapped 10 px narrower than the item and gets 10 px extra height.
                    // Alignment is HCENTER when the item has a back color; otherwise it is
                    // itemAligns, which defaults to LEFT.
                    case TYPE_TEXTBLOCK:
                    {
                        this.itemHeights[j] = this.getItemFont(j).getHeight();
                        (this.textBlocks[index] = new WrappedText()).align = ((this.itemBackColors[j] != -1) ? Graphics.HCENTER : this.itemAligns[j]);
                        this.textBlocks[index].setFont(this.getItemFont(j));
                        this.textBlocks[index].setWidth(textWidth - 10);
                 
                        this.textBlocks[index].setText(this.itemTexts[j]);
					this.textBlocks[index].layout();
                        this.itemHeights[j] = this.textBlocks[index].getTextHeight() + 10;
                     
                        this.textBlocks[index].height = this.itemHeights[j];
                        break;
                    }

                    case TYPE_LABEL:
                    {
                        // Labels are one font line plus 10 px.
                        this.itemHeights[j] = this.getItemFont(j).getHeight() + 10;
                        break;
                    }
                    case TYPE_IMAGE:
                    {
                        // Image height plus 4 px; setImageSize's height stands in while no image
                        // is set.
                        if (this.images[index] != null)
                        {
                            this.itemHeights[j] = this.images[index].getHeight() + 4;
                        }
                        else
                        {
                            this.itemHeights[j] = this.imageHeights[index] + 4;
                        }
                        break;
                    }
                    case TYPE_CHECKBOX:
                    case TYPE_RADIOBUTTON:
                    {
                        this.itemHeights[j] = this.getItemFont(j).getHeight();
                        break;
                    }
                    case TYPE_SEPARATOR:
                    {
                        // Separator thickness is height / 80, at least 2, and its width two thirds
                        // of the menu; paint() centres it.
                        if ((this.itemHeights[j] = this.height / 80) < 2)
                        {
                            this.itemHeights[j] = 2;
                        }
                        this.itemWidths[j] = 2 * this.width / 3;
                        break;
                    }
                    case TYPE_DROPDOWN:
                    {
                        this.itemHeights[j] = this.getItemFont(j).getHeight();
                         break;
                    }
                }
                y += this.itemHeights[j] + 2 * this.gutter;
            }
            // The last running y is the content height. With contentHeight 500 and itemAreaHeight
            // 280, maxScroll is 219.
            this.maxScroll = (this.contentHeight = y) - this.itemAreaHeight - 1;
            if (this.maxScroll < 0)
            {
                this.maxScroll = 0;
            }

            // Thumb length is viewHeight * itemAreaHeight / contentHeight + 1, at least 2: 280 *
            // 280 / 500 + 1 = 157. contentHeight is at least the indent, which is positive for a
            // non-negative width, so the division is defined.
            this.scrollbarThumb = this.viewHeight * this.itemAreaHeight / this.contentHeight + 1;
            if (this.scrollbarThumb < 2)
            {
                this.scrollbarThumb = 2;
            }

            this.dirty = false;
        }
    }

    /**
     * Item width is the menu width less padding and margin on both sides and the scrollbar, plus
     * 1, minus 4. For width 240, padding 3 and scrollbar 4: 240 - 6 - 6 - 4 + 1 - 4 = 221. It
     * reads values set by layout, so before the first layout padding, margin and scrollbar are 0.
     */
    public final int getTextWidth()
    {
        return this.width - this.padding * 2 - this.margin * 2 - this.scrollbarWidth + 1 - 4;
    }

    /**
     * Lays out if needed, draws the title bar, background, frame and scrollbar, then walks items
     * in order, drawing each one that overlaps the view clipped to its own rectangle. Items before
     * the view are skipped, and the walk ends at the first invisible item after a drawn one.
     */
    public final void paint(final Graphics graphics)
    {
        if (this.dirty)
        {
            this.layout();
        }
        graphics.setClip(this.left, this.top, this.width, this.height);
        graphics.setColor(0xff00);
        graphics.drawLine(0, 0, this.width, this.height);

        // Заголовок
        int baseY = this.top;
        // The title strip is black over titleHeight with a rounded bar on top; the text is centred
        // if it fits with 15 px to spare.
        if (this.title != null)
        {
            graphics.setColor(0);
            graphics.fillRect(this.left, baseY, this.width, this.titleHeight);
            graphics.setColor(0x8CA9B2);
            graphics.setFont(this.titleFont);
            final int titleBarHeight = this.titleFont.getHeight();
            graphics.fillRoundRect(this.left, baseY, this.width, titleBarHeight, 10, 10);	// контур заголовка
            graphics.setColor(this.titleColor);
            if( this.titleFont.stringWidth( this.title ) < (this.width - 15) ) {
            	graphics.drawString( this.title, this.left + this.width / 2, baseY, Graphics.HCENTER | Graphics.TOP );
            } else {	// не влазит - выравниваем влево
            	graphics.drawString( this.title, this.left + 7, baseY, Graphics.LEFT | Graphics.TOP );
            }

            // titleBarHeight equals titleHeight, so baseY is now the top of the item area.
            baseY += titleBarHeight;
        }
        graphics.setColor(this.backColor);
        graphics.fillRect(this.left, baseY, this.width, this.itemAreaHeight);		// фон области элементов
      
        graphics.setColor(0x8CA9B2);
        graphics.drawRoundRect(this.left + 2, this.top + this.innerTop + 2, this.contentRight-5, this.itemAreaHeight-5, 10, 10);

        MainCanvas.drawScrollBar(graphics, this.width, this.itemAreaHeight, this.contentHeight, this.left, baseY,  this.scrollbarWidth, this.scrollbarThumb, this.scrollOffset);

        graphics.setColor(0xffffff);
        int paletteIndex = -1;
        // Items are drawn 4 px below the item area top.
        baseY += 4;
        boolean setFirstSelected = false;
        int item = 0;
        // paletteIndex advances for every item, visible or not, so an item keeps its colour while
        // scrolling: item 7 uses palette entry 1.
        while (item < this.itemCount)
        {
            paletteIndex = (paletteIndex + 1) % this.palette.length;   // цвета элементов по кругу
            if (this.isItemVisible(item))
            {
                if (this.selected == -1 && this.itemSelectable[item])  				// первый видимый выбираемый элемент
                {
                    this.selected = item;
                }


                final int type = this.itemTypes[item];
                final int index = this.itemIndex[item];
                int itemLeft = this.left + this.itemX[item];
                // itemTop is view-relative. A top above the view is pinned to 0 and its hidden
                // height kept in heightOffset: itemY 90 with scrollOffset 100 gives itemTop 0 and
                // heightOffset 10. The bottom is capped at itemAreaHeight - 9.
                int itemTop = this.itemY[item] - this.scrollOffset;
                int itemBottom = itemTop + this.itemHeights[item];
                int heightOffset = 0;
                if (itemTop < 0)
                {
                    heightOffset = -itemTop;
                    itemTop = 0;
                }
                if (itemBottom >= this.itemAreaHeight - 8)
                {
                    itemBottom = this.itemAreaHeight - 8 - 1;
                }
               
                final int drawTop = itemTop + baseY;
                final int drawBottom = itemBottom + baseY;
               
                // The clip is reset because the previous item narrowed it to its own rectangle.
                graphics.setClip(this.left, this.top, this.width, this.height);
               	                	
                // The highlight goes only behind a selected item with back colour -1 that isn't an
                // image; framed items and images show selection in their own cases below.
                if (item == this.selected && this.itemBackColors[ item ] == -1 && type != TYPE_IMAGE )
                {
                	graphics.setColor(this.palette[2]);
                	int fragmentTop = drawTop - this.padding;
                	int fragmentHeight = this.itemHeights[item] + 2 * this.gutter;
                	// подсветка фона выбранного элемента, обрезанная по области элементов
                	if( fragmentTop < baseY )
                	{
                		fragmentHeight = fragmentHeight - ( baseY - fragmentTop ) - heightOffset;
                		fragmentTop = baseY;
                	} 
                	if( fragmentTop + fragmentHeight > baseY + this.itemAreaHeight )
                	{
                		// At the bottom the highlight is cut back to end 5 px before the item area
                		// ends.
                		fragmentHeight -= fragmentTop + fragmentHeight - baseY - this.itemAreaHeight + 5;
                	}
                	graphics.fillRoundRect(this.left + this.padding + 5, fragmentTop, this.width - 2 * this.padding - 15, fragmentHeight, 10, 10);
                }

                // From here drawing is clipped to the item's visible rectangle.
                graphics.setClip(itemLeft, drawTop, this.itemWidths[item],  drawBottom-drawTop);
                graphics.setColor(this.palette[paletteIndex]);
                switch (type)
                {
                    case TYPE_BUTTON:
                    {
                      // -2 picks the item's palette colour; any other value is used as the colour.
                      final int color = (this.itemBackColors[item] == -2) ? this.palette[paletteIndex] : this.itemBackColors[item];
                        graphics.setColor(color);       
                        // The selected button is filled and shows a cursor line near its left edge
                        // on alternate paints; others get an inner outline.
                        if (item == this.selected)
                        {
                            graphics.fillRoundRect(itemLeft + 2, drawTop - heightOffset + 2, this.itemWidths[item] - 1 - 4,  this.itemHeights[item] - 1 - 4, 10, 10);
                            if (this.blinkOn)
                            {
                                graphics.setColor(0);
                                graphics.drawLine(itemLeft +5, drawTop + 4, itemLeft +5, drawTop + 3 + this.getItemFont(item).getHeight()-2);	// мигающий курсор
                            }
                            this.blinkOn = !this.blinkOn;
                            graphics.setColor(color);
                        }
                        else
                        {
                        	graphics.drawRoundRect(itemLeft + 2, drawTop - heightOffset + 2, this.itemWidths[item] - 1 - 4, this.itemHeights[item] - 1 - 4, 10, 10);
                        }
                        graphics.drawRoundRect(itemLeft, drawTop - heightOffset, this.itemWidths[item] - 5, this.itemHeights[item] - 1, 10, 10); // контур кнопки
                        graphics.setFont(this.getItemFont(item));
                        graphics.setColor((item == this.selected) ? 0 : this.textColor);		// цвет надписей на кнопках
                      
                      graphics.drawString(this.itemTexts[item], itemLeft + 8 , drawTop+3, Graphics.LEFT | Graphics.TOP );
                    
                        break;
                    }
                    case TYPE_TEXTBLOCK:
                    {
                        graphics.setColor(this.palette[paletteIndex]);
                        // -1 leaves text blocks unframed; otherwise the inner box is filled when
                        // selected and outlined when not, and selectable items add an outer frame.
                        if (this.itemBackColors[item] != -1)
                        {
                            graphics.setColor((this.itemBackColors[item] == -2) ? this.palette[paletteIndex] : this.itemBackColors[item]);
                            if (item == this.selected)
                            {
                                graphics.fillRoundRect(itemLeft + 2, drawTop - heightOffset + 2, this.itemWidths[item] - 1 - 4, this.itemHeights[item] - 1 - 4, 10, 10);
                            }
                            else
                            {
                                graphics.drawRoundRect(itemLeft + 2, drawTop - heightOffset + 2, this.itemWidths[item] - 1 - 4, this.itemHeights[item] - 1 - 4, 10, 10);
                            }
                            if (this.itemSelectable[item])
                            {
                                graphics.drawRoundRect(itemLeft, drawTop - heightOffset, this.itemWidths[item] - 1, this.itemHeights[item] - 1, 10, 10);
                            }
                        }
                        graphics.setColor((item == this.selected) ? 0 : this.textColor);
                        // последний аргумент - на сколько верх виджета уехал за границу области
                        this.textBlocks[index].drawLines(graphics, itemLeft + 5 , drawTop + 5 , drawBottom, heightOffset );
                        
                        break;
                    }
                    case TYPE_LABEL:
                    {
                        graphics.setColor(this.palette[paletteIndex]);
                        // Same framing rules as text blocks.
                        if (this.itemBackColors[item] != -1)
                        {
                            graphics.setColor((this.itemBackColors[item] == -2) ? this.palette[paletteIndex] : this.itemBackColors[item]);
                            if (item == this.selected)
                            {
                                graphics.fillRoundRect(itemLeft + 2, drawTop - heightOffset + 2, this.itemWidths[item] - 1 - 4, this.itemHeights[item] - 1 - 4, 10, 10);
                            }
                            else
                            {
                                graphics.drawRoundRect(itemLeft + 2, drawTop - heightOffset + 2, this.itemWidths[item] - 1 - 4, this.itemHeights[item] - 1 - 4, 10, 10);
                            }
                            if (this.itemSelectable[item])
                            {
                                graphics.drawRoundRect(itemLeft, drawTop - heightOffset, this.itemWidths[item] - 1, this.itemHeights[item] - 1, 10, 10);
                            }
                        }
                        graphics.setColor((item == this.selected) ? 0 : this.textColor); 	// цвет текста для LABEL
                        graphics.setFont(this.getItemFont(item));
                        // Centred on the whole menu width.
                        graphics.drawString(this.itemTexts[item], this.left + (this.width >> 1), drawTop + 5, Graphics.HCENTER | Graphics.TOP);
                        break;
                    }
                    case TYPE_IMAGE:
                    {
                        final Image image = this.images[index];
                        if (image != null)
                        {
                            final int imageTop = drawTop;
                            // Images are centred on the content width, (width - 2 * padding -
                            // scrollbarWidth) / 2 from the left: 240, 3 and 4 give 115.
                            final int imageX = this.left + (this.width - this.padding * 2 - this.scrollbarWidth) / 2;
                            if (item == this.selected)
                            {
                                graphics.setColor(this.palette[1]);
                                // The selected image gets a palette entry 1 backing, 2 px wider on
                                // each side.
                                graphics.fillRect(imageX - image.getWidth() / 2 - 2, imageTop, image.getWidth() + 4, image.getHeight() + 4);
                            }
                            graphics.drawImage(image, imageX, imageTop - heightOffset + 2, Graphics.HCENTER | Graphics.TOP);
                            break;
                        }
                        // An image item with no image shows a 20 x 20 outline.
                        graphics.drawRect(itemLeft, drawTop, 20, 20);
                        break;
                    }
                    case TYPE_CHECKBOX:
                    {
                        graphics.setColor((item == this.selected) ? 16777215 : 0);
                        // Text starts one font height right of the item, leaving room for a circle
                        // half a font height across: a 16 px font gives an 8 px circle and text at
                        // +16. The circle is filled when checked and outlined when not.
                        final int fontHeight = this.getItemFont(item).getHeight();
                        final int arcSize = fontHeight >> 1;
                        final int textTop = drawTop - heightOffset;
                        graphics.setColor((item == this.selected) ? 0 : 16777215);
                        graphics.setFont(this.getItemFont(item));
                        graphics.drawString(this.itemTexts[item], itemLeft + fontHeight, textTop, Graphics.LEFT | Graphics.TOP);
                        if (this.checkStates[index])
                        {
                            graphics.fillArc(itemLeft, textTop + 2, arcSize, arcSize, 0, 360);
                            break;
                        }
                        graphics.drawArc(itemLeft, textTop + 2, arcSize, arcSize, 0, 360);
                        break;
                    }
                    case TYPE_RADIOBUTTON:
                    {
                        graphics.setColor( (item == this.selected) ? 0xffffff : 0);
                        final int fontHeight = this.getItemFont(item).getHeight();
                        final int arcSize = fontHeight >> 1;
                        final int textTop = drawTop - heightOffset;
                        graphics.setColor((item == this.selected) ? 0 : 16777215);
                        graphics.setFont(this.getItemFont(item));
                        graphics.drawString(this.itemTexts[item], itemLeft + fontHeight, textTop, Graphics.LEFT | Graphics.TOP);
                        // Radio buttons draw a filled circle only when checked; an unchecked one
                        // shows just its text.
                        if (this.radioStates[index])
                        {
                            graphics.fillArc(itemLeft, textTop, arcSize, arcSize, 0, 360);
                            break;
                        }
                        break;
                    }
                    case TYPE_SEPARATOR:
                    {
                        graphics.setColor(this.separatorColor);
                        // The shift binds looser than the minus, so this halves the width
                        // difference: width 240 and separator width 160 place it 40 px right of
                        // itemLeft.
                        graphics.fillRect(itemLeft + (this.width - this.itemWidths[item] >> 1), drawTop, this.itemWidths[item], drawBottom - drawTop);
                        break;
                    }
                   case TYPE_DROPDOWN:
                    {
                    	 // A dropdown is an outline with its text at the left and a square of
                    	 // boxHeight at the right edge holding a downward triangle.
                    	 int boxHeight       = itemHeights[item];
                    	 int itemWidth =  itemWidths[item];
                    	 graphics.setColor( (item == this.selected) ? 0xffffff:0);
                       	 graphics.drawRect(itemLeft,drawTop, itemWidth-1, boxHeight-1);
                         
                         graphics.setFont(this.getItemFont(item));
                         graphics.setColor((item == this.selected) ? 0 :0xffffff);
                        graphics.drawString(this.itemTexts[item], itemLeft, drawTop , Graphics.LEFT | Graphics.TOP);
                        graphics.drawLine(itemLeft+itemWidth-boxHeight, drawTop, itemLeft+itemWidth-boxHeight, drawTop+boxHeight);
                        graphics.fillTriangle(itemLeft + itemWidth - boxHeight + 1 ,drawTop + 1,itemLeft + itemWidth-1, drawTop + 1 ,itemLeft+itemWidth-boxHeight/2, drawTop + boxHeight - 1); // треугольник
                    	
                    	break;
                    }

                }
                // Marks that a visible item has been drawn; because items are stacked by y, the
                // next invisible one means the rest lie below the view.
                setFirstSelected = true;
                   
            }
            else if (setFirstSelected)		// видимые элементы кончились
            {
                break;
            }
            ++item;
        }          

        
        graphics.setColor( this.backColor );
            
    } //paint()

    /**
     * Grows every parallel array before writing at itemCount. Defaults are value -1, back color -1
     * (no frame) and text alignment LEFT. Returns the new item number.
     */
    private int addItem(final int type)
    {
        this.itemTypes = MainCanvas.growIntArray(this.itemTypes, this.itemCount);
        this.itemIndex = MainCanvas.growIntArray(this.itemIndex, this.itemCount);
        this.itemSelectable = MainCanvas.growBooleanArray(this.itemSelectable, this.itemCount);
        this.itemTexts = MainCanvas.growStringArray(this.itemTexts, this.itemCount);
        this.itemFonts = MainCanvas.growFontArray(this.itemFonts, this.itemCount);
        this.itemValues = MainCanvas.growIntArray(this.itemValues, this.itemCount);
        this.itemBackColors = MainCanvas.growIntArray(this.itemBackColors, this.itemCount);
        this.itemAligns = MainCanvas.growIntArray(this.itemAligns, this.itemCount);
        this.itemTypes[this.itemCount] = type;
        this.itemValues[this.itemCount] = -1;
        this.itemBackColors[this.itemCount] = -1;
        this.itemAligns[this.itemCount] = Graphics.LEFT;
        this.dirty = true;
        // Returns the number before incrementing, so items are numbered 0, 1, 2 in add order; the
        // type-specific add method then fills itemIndex.
        return this.itemCount++;
    }

    /**
     * Falls back to the static-text font chosen in the constructor.
     */
    private Font getItemFont(final int itemNum)
    {
        if (this.itemFonts[itemNum] != null)
        {
            return this.itemFonts[itemNum];
        }
        return this.defaultFont;
    }

    private int getItemContentWidth(final int itemNum)
    {
        final int index = this.itemIndex[itemNum];
        switch (this.itemTypes[itemNum])
        {
            case TYPE_BUTTON:
            case TYPE_LABEL:
            case TYPE_TEXTBLOCK:
            {
                // Text items count 7/6 of their string width: a 120 px string gives 140.
                return this.getItemFont(itemNum).stringWidth(this.itemTexts[itemNum])*7/6;	 
            }
            case TYPE_IMAGE:
            {
                // Reads the image directly, so the slot must already hold an image.
                return this.images[index].getWidth();
            }
            default:
            {
                // Other types add nothing to the auto-fit width.
                return 0;
            }
        }
    }

    /**
     * Visible when the item overlaps [scrollOffset, scrollOffset + itemAreaHeight): an item at 280
     * with scrollOffset 0 and a 280 px area isn't visible. It reads the layout arrays, so a layout
     * must have run.
     */
    private boolean isItemVisible(final int itemNum)
    {
        return itemY[ itemNum ] + itemHeights[ itemNum ] > this.scrollOffset && this.itemY[ itemNum ] < this.scrollOffset + this.itemAreaHeight;
    }
}
