/*
 * Lays out text into word-wrapped lines or holds an image, then draws it in one of several frame
 * styles chosen by the low four bits of mode. layoutText or layoutTextRange (text), or setImage,
 * sets mode, width and height before draw is called. Styles such as scroll panels, dialogs and
 * brackets draw their frame, then set mode to 0 for a moment and call draw again to render the
 * text. Mode is restored afterwards, but color keeps the value the style set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Label
{

	public Label(TombRaiderMIDlet m)
	{
		this.m = m;
	}

	/**
	 * Splits only at spaces, so a word wider than maxWidth stays whole on its own line; maxWidth
	 * must be positive or the array sizing divides by zero, and empty text gives no lines and
	 * height 0.
	 */
	public final void layoutText(String text, int type, int maxWidth)
	{
		chars = m.expandKeyCodes(text.toCharArray());
		int textWidth = 0;
		for(int i = 0; i < chars.length; i++)
			textWidth += m.font.charWidth(chars[i]);

		lastLineIndex = -1;
		int spaceWidth = m.font.charWidth(' ');
		// Sized from total text width with slack, since wrapping wastes space; lineStarts needs
		// one more entry than lineWidths because line k ends where line k+1 begins.
		lineStarts = new int[((textWidth * 3) / maxWidth) + 3];
		// Line k covers chars lineStarts[k]+1 to lineStarts[k+1]-1; -1 lets the first line begin
		// at index 0 and later lines skip their separating space.
		lineStarts[0] = -1;
		lineWidths = new int[lineStarts.length - 1];
		int lineWidth = 0;
		// Word-wrap: a word goes onto the current line if it still fits, else a new line starts
		for(int i = 0; i < chars.length; i++)
		{
			if(chars[i] != ' ')
				lineWidth += m.font.charWidth(chars[i]);
			if(i == chars.length - 1 || chars[i] == ' ')
			{
				if(lastLineIndex == -1 || lineWidths[lastLineIndex] + lineWidth + spaceWidth > maxWidth)
					lastLineIndex++;
				else
					lineWidths[lastLineIndex] += spaceWidth;
				lineWidths[lastLineIndex] += lineWidth;
				// The final char is itself part of the word, so the end is moved one past it.
				lineStarts[lastLineIndex + 1] = i != chars.length - 1 ? i : i + 1;
				lineWidth = 0;
			}
		}

		mode = type;
		width = maxWidth;
		height = m.font.getHeight() * (lastLineIndex + 1);
	}

	public final void layoutTextRange(int rangeID, int type, int maxWidth)
	{
		// Each range runs up to the next offset, so rangeID+1 must also be a valid index into
		// textOffsets.
		layoutText(new String(m.textData, m.textOffsets[rangeID], m.textOffsets[rangeID + 1] - m.textOffsets[rangeID]), type, maxWidth);
	}

	public final void setImage(Image image)
	{
		mode = 1;
		this.image = image;
		width = image.getWidth();
		height = image.getHeight();
	}

	public final int getExtendedHeight()
	{
		int extendedHeight = height;
		// Modes 5 and 6 draw the text 2 pixels down and bottom brackets at height+4, so 4 extra
		// pixels are reported.
		switch(mode & 0xf)
		{
		default:
			break;

		case 5:
		case 6:
			extendedHeight += 4;
			break;
		}
		return extendedHeight;
	}

	public final void draw(Graphics graphics, int x, int y)
	{
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// Several cases narrow the clip with clipRect, which only intersects, so the clip saved
		// above is put back at the end.
		switch(mode & 0xf)
		{
		case 0:
		{
			graphics.clipRect(x, y, width, getExtendedHeight());
			graphics.setFont(m.font);
			graphics.setColor(color);
			int fontHeight = m.font.getHeight();
			for(int i = 0; i <= lastLineIndex;)
			{
				// Centres each line in the label width; lines whose top lies more than a font
				// height outside the clip's vertical span are skipped.
				int lineX = x + (width - lineWidths[i] >> 1);
				if(y > clipY - fontHeight - 1 && y < clipY + clipHeight + 1)
					if(animated)
					{
						// A highlight sweeps back and forth across the line, each character drawn with a dark shadow
						for(int charIndex = 0; charIndex < (lineStarts[i + 1] - lineStarts[i]) - 1; charIndex++)
						{
							// The highlight runs a triangle wave: phase grows 256 per tick and
							// mirrors at sweepLength*512, so it crosses the line and back every
							// 4*sweepLength ticks. Brightness fades by 512/sweepLength per
							// character away from its centre.
							int sweepLength = Math.max((lineStarts[i + 1] - lineStarts[i]) - 1 - 1, 1);
							int textFXPhase = (m.stateTicks << 8) % (sweepLength << 10);
							if(textFXPhase > sweepLength << 9)
								textFXPhase = (sweepLength << 10) - textFXPhase;
							int textFX = ((charIndex << 9) - textFXPhase) / sweepLength;
							if(textFX < 0)
								textFX = -textFX;
							if(textFX > 256)
								textFX = 256;
							int textFXIn = 256 - textFX;
							// Full highlight adds 0x112233 to reach 0xffffff; example: sweepLength
							// 4, stateTicks 3, charIndex 1 gives phase 768, textFX 64, textFXIn
							// 192 and color 0xeeeeee.
							int textFXColor = 0xeeddcc + ((1 * textFXIn) >> 8) * 0x110000 + ((2 * textFXIn) >> 8) * 0x1100 + ((3 * textFXIn) >> 8) * 0x11;
							// Quarter-brightness copy drawn one pixel lower as a shadow.
							graphics.setColor((textFXColor & 0xfcfcfc) >> 2);
							graphics.drawChar(chars[(lineStarts[i] + 1) + charIndex], lineX, y + 1, Graphics.TOP | Graphics.LEFT);
							graphics.setColor(textFXColor);
							graphics.drawChar(chars[(lineStarts[i] + 1) + charIndex], lineX, y, Graphics.TOP | Graphics.LEFT);
							lineX += m.font.charWidth(chars[(lineStarts[i] + 1) + charIndex]);
						}

					} else
					{
						graphics.drawChars(chars, lineStarts[i] + 1, (lineStarts[i + 1] - lineStarts[i]) - 1, lineX, y, Graphics.TOP | Graphics.LEFT);
					}
				i++;
				y += fontHeight;
			}

			break;
		}

		case 1:
			graphics.clipRect(x, y, width, getExtendedHeight());
			graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
			break;

		case 2:
		{
			// The visible panel height is capped so the panel sits above the HUD strip at the
			// bottom of the 176x183 area.
			int scrollPanelHeight = height <= 179 - m.gameCanvas.hudPanelImage.getHeight() ? height : 179 - m.gameCanvas.hudPanelImage.getHeight();
			// scrollProgress 0..256 maps to 0..height pixels of text.
			int amount = (scrollProgress * height) >> 8;
			int scrollPanelX = 176 - width >> 1;
			int scrollPanelY = (183 - scrollPanelHeight - m.gameCanvas.hudPanelImage.getHeight()) + 2;
			for(int j = 0; j < 4; j++)
			{
				// Border rings from outside in: black, grey, then two white lines, drawn 4 pixels
				// outside the panel.
				graphics.setColor(j != 0 ? j != 1 ? 0xffffff : 0xbdbdbd : 0);
				graphics.drawLine(scrollPanelX + 2, (scrollPanelY + j) - 4, (scrollPanelX + width) - 2, (scrollPanelY + j) - 4);
				graphics.drawLine(scrollPanelX + 2, ((scrollPanelY + scrollPanelHeight) + 3) - j, (scrollPanelX + width) - 2, ((scrollPanelY + scrollPanelHeight) + 3) - j);
				graphics.drawLine((scrollPanelX + j) - 4, scrollPanelY + 2, (scrollPanelX + j) - 4, (scrollPanelY + scrollPanelHeight) - 2);
				graphics.drawLine(((scrollPanelX + width) + 3) - j, scrollPanelY + 2, ((scrollPanelX + width) + 3) - j, (scrollPanelY + scrollPanelHeight) - 2);
			}

			graphics.drawImage(m.gameCanvas.cornerTopLeftImage, scrollPanelX - 4, scrollPanelY - 4, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(m.gameCanvas.cornerTopRightImage, (scrollPanelX + width) - 2, scrollPanelY - 4, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(m.gameCanvas.cornerBottomLeftImage, scrollPanelX - 4, (scrollPanelY + scrollPanelHeight) - 2, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(m.gameCanvas.cornerBottomRightImage, (scrollPanelX + width) - 2, (scrollPanelY + scrollPanelHeight) - 2, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(m.gameCanvas.tabImage, 35, scrollPanelY + scrollPanelHeight + 2, Graphics.TOP | Graphics.LEFT);
			graphics.clipRect(scrollPanelX, scrollPanelY, width, scrollPanelHeight);
			graphics.setColor(0xffffff);
			graphics.fillRect(scrollPanelX, scrollPanelY, width, height);
			// In screen state 29 the text scrolls all the way, starting 32 pixels low and ending
			// 32 past its end. Otherwise it stays still until the amount passes half the visible
			// height and never scrolls past the last line. Example: height 300, visible 100,
			// progress 128 gives amount 150, scroll 100.
			if(m.screenState == 29)
				scrollPanelY -= ((scrollProgress * ((height - scrollPanelHeight) + 64)) >> 8) - 32;
			else
			if(amount > scrollPanelHeight >> 1)
			{
				amount -= scrollPanelHeight >> 1;
				if(amount > height - scrollPanelHeight)
					amount = height - scrollPanelHeight;
				scrollPanelY -= amount;
			}
			mode = 0;
			color = 0;
			draw(graphics, scrollPanelX, scrollPanelY);
			mode = 2;
			// The nested draw restored only the panel clip, so the full area is reopened before
			// the HUD image is drawn over the bottom.
			m.setClipRect(graphics, 0, 0, 176, 183);
			graphics.drawImage(m.gameCanvas.hudPanelImage, 0, 183 - m.gameCanvas.hudPanelImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			break;
		}

		case 3:
		case 10:
		{
			int wideScrollPanelHeight = height <= 151 ? height : 151;
			int amount = (scrollProgress * height) >> 8;
			// During the first four progress steps the dialog opens; height grows by a quarter of
			// the visible height per step.
			int dialogPanelHeight = scrollProgress >= 4 ? wideScrollPanelHeight : (wideScrollPanelHeight * scrollProgress) >> 2;
			int wideScrollPanelX = 176 - width >> 1;
			int wideScrollPanelY = 183 - wideScrollPanelHeight >> 1;
			graphics.setColor(0);
			graphics.drawLine((wideScrollPanelX - 12) - 1, (wideScrollPanelY - 2) - 1, wideScrollPanelX + width + 11 + 1, (wideScrollPanelY - 2) - 1);
			graphics.drawLine((wideScrollPanelX - 12) - 1, wideScrollPanelY + dialogPanelHeight + 1 + 1, wideScrollPanelX + width + 11 + 1, wideScrollPanelY + dialogPanelHeight + 1 + 1);
			// Side images are tiled in 4-pixel strips, the last trimmed to what remains, and the
			// clip is reset after each strip because clipRect can only shrink it.
			for(int j = 0; j < dialogPanelHeight + 4; j += 4)
			{
				graphics.clipRect(wideScrollPanelX - 13, (wideScrollPanelY - 2) + j, 10, j < dialogPanelHeight ? 4 : (dialogPanelHeight + 4) - j);
				graphics.drawImage(m.panelSideImage, wideScrollPanelX - 13, (wideScrollPanelY - 2) + j, Graphics.TOP | Graphics.LEFT);
				m.setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
				graphics.clipRect(wideScrollPanelX + width + 3, (wideScrollPanelY - 2) + j, 10, j < dialogPanelHeight ? 4 : (dialogPanelHeight + 4) - j);
				graphics.drawImage(m.panelSideImage, (wideScrollPanelX + width) - 7, (wideScrollPanelY - 2) + j, Graphics.TOP | Graphics.LEFT);
				m.setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
			}

			graphics.setColor(0xcccccc);
			graphics.fillRect(wideScrollPanelX - 4, wideScrollPanelY - 2, width + 8, dialogPanelHeight + 4);
			graphics.clipRect(wideScrollPanelX, wideScrollPanelY, width, dialogPanelHeight);
			if(m.screenState == 29)
				wideScrollPanelY -= ((scrollProgress * ((height - wideScrollPanelHeight) + 64)) >> 8) - 32;
			else
			if(amount > wideScrollPanelHeight >> 1)
			{
				amount -= wideScrollPanelHeight >> 1;
				if(amount > height - wideScrollPanelHeight)
					amount = height - wideScrollPanelHeight;
				wideScrollPanelY -= amount;
			}
			// Mode 10 shares the frame but draws no text.
			if((mode & 0xf) == 3)
			{
				mode = 0;
				color = 0;
				draw(graphics, wideScrollPanelX, wideScrollPanelY);
				mode = 3;
			}
			break;
		}

		case 4:
			mode = 0;
			color = 0xddddee;
			draw(graphics, x, y);
			mode = 4;
			break;

		case 5:
		case 6:
		{
			int maxWidth = 0;
			for(int line = 0; line < lineWidths.length; line++)
				if(lineWidths[line] > maxWidth)
					maxWidth = lineWidths[line];

			int textFX = 0;
			if(animated)
			{
				color = 0xffffff;
				// stateTicks&7 folded to 0..4..0, then (t-2)>>1 gives -1, -1, 0, 0, 1, so the
				// brackets pulse between one pixel inward and one pixel outward.
				textFX = m.stateTicks & 7;
				if(textFX > 4)
					textFX = 8 - textFX;
				textFX = textFX - 2 >> 1;
			} else
			{
				color = (mode & 0xf) != 6 ? 0 : 0x333366;
			}
			graphics.setColor(color);
			// Corner brackets around the text, pulsing outwards when animated
			for(int cornerID = 0; cornerID < 4; cornerID++)
			{
				// Bit 0 of cornerID picks left or right (sign -1 or +1) and bit 1 picks top or
				// bottom. Each corner draws two 3-pixel strokes pointing back toward the text.
				int cornerX = x + (width + 2 >> 1) + ((maxWidth + 8) * (((cornerID & 1) << 1) - 1) >> 1) + ((((cornerID & 1) << 1) - 1) * textFX);
				int cornerY = (y + (height + 4) * ((cornerID & 2) >> 1)) + (((cornerID & 2) - 1) * textFX);
				graphics.drawLine(cornerX, cornerY, cornerX - (3 * (((cornerID & 1) << 1) - 1)), cornerY);
				graphics.drawLine(cornerX, cornerY, cornerX, cornerY - (3 * ((cornerID & 2) - 1)));
			}

			int tempMode = mode;
			mode = 0;
			draw(graphics, x + 2, y + 2);
			mode = tempMode;
			break;
		}

		case 7:
			graphics.setColor(0x333366);
			graphics.drawLine(x + 1, y + 2, x + 3, y);
			graphics.drawLine(x + 6, y + 2, x + 4, y);
			// Uses only height; the shape is 8 pixels wide with pointed top and bottom ends.
			graphics.drawRect(x + 1, y + 3, 5, height - 7);
			graphics.drawLine(x + 1, (y + height) - 3, x + 3, (y + height) - 1);
			graphics.drawLine(x + 6, (y + height) - 3, x + 4, (y + height) - 1);
			break;

		case 8:
			graphics.setColor(0xddddee);
			graphics.drawRect(x, y, 7, height - 1);
			graphics.drawRect(x + 1, y + 1, 5, height - 3);
			break;

		case 9:
		{
			int wideScrollPanelHeight = height <= 151 ? height : 151;
			int amount = (scrollProgress * height) >> 8;
			int wideScrollPanelX = 176 - width >> 1;
			int wideScrollPanelY = 183 - wideScrollPanelHeight >> 1;
			// Same scroll rule as the dialog but without a frame, the state 29 path or a narrowed
			// clip.
			if(amount > wideScrollPanelHeight >> 1)
			{
				amount -= wideScrollPanelHeight >> 1;
				if(amount > height - wideScrollPanelHeight)
					amount = height - wideScrollPanelHeight;
				wideScrollPanelY -= amount;
			}
			mode = 0;
			color = 0xddddee;
			draw(graphics, wideScrollPanelX, wideScrollPanelY);
			mode = 9;
			break;
		}

		default:
			break;
		}
		m.setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
	}

	public TombRaiderMIDlet m;
	/**
	 * Low four bits pick the draw style: 0 text, 1 image, 2 to 10 framed variants.
	 */
	public int mode;
	/**
	 * Index of the last laid-out line; -1 means no lines.
	 */
	public int lastLineIndex;
	public int width;
	public int height;
	public int color;
	public int scrollTicks;
	/**
	 * Progress through the scrollable text in 1/256 steps; modes 3 and 10 also use values below 4
	 * to open the dialog.
	 */
	public int scrollProgress;
	public boolean animated;
	public Image image;
	public char chars[];
	public int lineStarts[];
	/**
	 * Pixel width of each line's words and inner spaces, used for centring and bracket spacing.
	 */
	public int lineWidths[];
}
