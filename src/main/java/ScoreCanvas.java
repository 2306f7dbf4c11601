import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The live score screen. A picture banner and a header with the match
 * details sit at the top, a scrollable list of messages fills the centre, and
 * the commentary scrolls across the bottom of the screen.
 */
public final class ScoreCanvas extends Canvas implements CommandListener,
		ConnectionListener, ScrollListener {
	
	/** The ball icon. */
	private Image ballIcon;
	
	/** The four icon. */
	private Image fourIcon;
	
	/** The six icon. */
	private Image sixIcon;
	
	/** The out icon. */
	private Image outIcon;
	
	/** The normal font. */
	private TextFont normalFont;
	
	/** The bold font. */
	private TextFont boldFont;
	
	/** The small font. */
	private TextFont smallFont;
	
	/** The text font. */
	private TextFont textFont;
	
	/** The header font. */
	private TextFont headerFont;
	
	/** The score font. */
	private TextFont scoreFont;

    /** The match. */
    private FeedLoader match;

    /** The scroll offset. */
    private int scrollOffset = 0;

    /** The text x. */
    private int textX;

    /** The tick count. */
    private int tickCount;

    /** The ticks left before the header turns. */
    private int headerTicks;
    
    /** The label index. */
    private int labelIndex;

    /** The ticks left before the next picture. */
    private int pictureTicks;
    
    /** The picture index. */
    private int pictureIndex;

    /** The frame count. */
    private int frameCount;

    /** The commentary text. */
    private String commentaryText;

    /** The content height. */
    private int contentHeight = 0;

    /** The selected row. */
    private int selectedRow = -1;

    /** The view height. */
    private int viewHeight = 0;

    /** The flash frames. */
    private int flashFrames;
    
    /** The flash image. */
    private Image flashImage;

    /** The record whose flash image was shown. */
    private int flashRecordId;

    /** The loading. */
    private boolean loading;

    /** The loading ticks. */
    private int loadingTicks;

    /** The pointer handler. */
    private ScrollBar pointerHandler;

    /** The loading font. */
    private TextFont loadingFont;

    /** The select command. */
    private Command selectCommand;
	
	/** The scores command. */
	private Command scoresCommand;
	
	/** The home command. */
	private Command homeCommand;
	
	/** The back command. */
	private Command backCommand;
	
	/** The refresh command. */
	private Command refreshCommand;
	
	/** The exit command. */
	private Command exitCommand;

    /** The header block. */
    private RichTextBlock headerBlock;

    /** The header text. */
    private String headerText;

	/**
	 * Instantiates a new score canvas.
	 */
	public ScoreCanvas() {
		super();
		
		// The commentary starts just inside the right edge and moves left from there.
		textX = getWidth() - 2;
		loading = false;

		setFullScreenMode(false);
		
		/* Load required graphics */
        ConnectionManager connectionManager = ConnectionManager.getInstance();
		try {
			// If one image fails to load, the ones after it in this block are not tried and stay
			// null.
			ballIcon = Image.createImage(connectionManager.openResource("res:///res/ball_icon.png", null, null, false));
			outIcon = Image.createImage(connectionManager.openResource("res:///res/out_icon.png", null, null, false));
			fourIcon = Image.createImage(connectionManager.openResource("res:///res/four_icon.png", null, null, false));
			sixIcon = Image.createImage(connectionManager.openResource("res:///res/six_icon.png", null, null, false));
		} catch (Exception e) {
		}

		normalFont = RichTextBlock.buildFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		boldFont = RichTextBlock.buildFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		smallFont = RichTextBlock.buildFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		textFont = normalFont;
		headerFont = boldFont;
		scoreFont = RichTextBlock.buildFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		pointerHandler = new ScrollBar();
		pointerHandler.setListener(this);
		
		// In MIDP a lower priority number puts the command earlier in the menu, so Select comes
		// first and Exit last.
		selectCommand = new Command("Select", Command.SCREEN, 1);
		scoresCommand = new Command("Scores", Command.SCREEN, 2);
		homeCommand = new Command("Home", Command.SCREEN, 4);
		backCommand = new Command("Back", Command.BACK, 5);
		refreshCommand = new Command("Refresh", Command.SCREEN, 6);
		exitCommand = new Command("Exit", Command.EXIT, 8);
		addCommand(selectCommand);
		addCommand(scoresCommand);
		addCommand(homeCommand);
		addCommand(backCommand);
		addCommand(refreshCommand);
		addCommand(exitCommand);
		setCommandListener(this);
		loadingFont = Browser.defaultFont();


		connectionManager.addListener(this);
		// Both timers count down once every fourth frame, so the first header and picture change
		// comes after 40 frames.
		pictureTicks = 10;
		headerTicks = 10;
	}

	/**
	 * Reset screen.
	 */
	public final void resetScreen() {
        headerBlock = null;
        headerText = null;
        commentaryText = null;
		scrollOffset = 0;
		selectedRow = -1;
		flashImage = null;
		flashFrames = 0;
		textX = getWidth() - 2;
		
		RichTextBlock.clearImageCache();
		if (match != null) {
			for (int i = match.getMessageCount() - 1; i >= 0; --i) {
				match.getMessage(i).clear();
			}
		}
		System.gc();
	}

	/**
	 * Send action to Controller.
	 * 
	 * @param action the action
	 */
	private final void sendAction(String action) {
		CricketCast.getInstance().handleCommand(action);
	}

	/**
	 * Move the overs along with the tick count. Move the commentry along.
	 */
	public final void tick() {
		frameCount += 1;
		// The commentary moves 4 pixels left on every frame.
		textX -= 4;
		
		if (match != null && commentaryText != null) {
			int w = smallFont.stringWidth(commentaryText);
			// Once the text is fully off the left edge it restarts at 0, where paint's trailing
			// copy already was. For example, with w = 300 and textX = -302, the copy sits at -2
			// and the jump is under 4 pixels.
			if (textX + w < 0) {
				textX = 0;
			}
		}

		if (flashFrames > 0) {
			--flashFrames;
		}
		
		// The header and picture timers run at a quarter of the frame rate.
		if ((frameCount % 4) == 0) {
			headerTicks--;
			if (headerTicks <= 0) {
				tickCount++;
				// The header cycles through three views on tickCount % 3. The label index moves on
				// only when view 0 (the label) comes round, and that label sets its own duration.
				// The other views hold for 10 steps.
				if ((tickCount % 3) == 0 && match != null && match.getLabelCount() > 0) {
					labelIndex = ((labelIndex + 1) % match.getLabelCount());
					headerTicks = match.getLabelTicks(labelIndex);
				} else {
					headerTicks = 10;
				}
			}
			
			pictureTicks--;
			if (pictureTicks <= 0) {
				if (match != null && match.getPictureCount() > 0) {
					// The picture index wraps around, and each picture sets how long it stays.
					pictureIndex = ((pictureIndex + 1) % match.getPictureCount());
					pictureTicks = match.getPictureTicks(pictureIndex);
				} else {
					pictureTicks = 10;
				}
			}
		}
		
		repaint();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.microedition.lcdui.CommandListener#commandAction(javax.microedition
	 * .lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public void commandAction(Command c, Displayable s) {
		if (c == selectCommand) {
			// Select takes the same path as a hardware key, so the key translation in keyReleased
			// decides what it does.
			keyPressed(13);
			keyReleased(13);
		} else if (c == scoresCommand) {
			if (match != null) {
				sendAction("score:" + match.getCurrentId());
			}
		} else if (c == homeCommand) {
			sendAction("browser:home");
		} else if (c == backCommand) {
			sendAction("browser:back");
		} else if (c == refreshCommand) {
			if (match != null) {
				sendAction("match:refresh");
			}
		} else if (c == exitCommand) {
			sendAction("app:exit");
		}
	}

	/**
	 * Update state to reflect whether or not we're currently loading a feed.
	 * While loading, a "Loading" balloon is shown.
	 * 
	 * @param loading
	 *            <code>true</code> if we're currently loading a feed,
	 *            <code>false</code> otherwise
	 */
	public final void setLoading(boolean loading) {
		this.loading = loading;
		repaint();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ConnectionListener#onLoadTick(int, int)
	 */
	public void onLoadTick(int intLoaded, int intTotal) {
		if (isShown()) {
			loadingTicks += 1;
			repaint();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ScrollListener#onScrolled(int)
	 */
	public void onScrolled(int nPosition) {
		// The scroll bar reports a position of zero or more. scrollOffset holds its negative,
		// which shifts the content up.
		scrollOffset = -(nPosition);
		repaint();
	}

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.Canvas#pointerPressed(int, int)
	 */
	protected void pointerPressed(int x, int y) {
		pointerHandler.handlePress(x, y);
	}

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.Canvas#pointerReleased(int, int)
	 */
	protected void pointerReleased(int x, int y) {
		pointerHandler.handleRelease(x, y);
	}

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.Canvas#pointerDragged(int, int)
	 */
	protected void pointerDragged(int x, int y) {
		pointerHandler.handleDrag(x, y);
	}

	/**
	 * Sets the match.
	 * 
	 * @param match
	 *            the new match
	 */
	public final void setMatch(FeedLoader match) {
		// a match with fewer pictures or labels starts them from its first
		if (pictureIndex >= match.getPictureCount()) pictureIndex = 0;
		if (labelIndex >= match.getLabelCount()) labelIndex = 0;
		this.match = match;
		scrollOffset = 0;
		selectedRow = -1;

		// This walks from the newest message (the highest index) back. It flashes for the latest
		// four, six or out record and stops there by setting i to -1.
		for (int i = this.match.getMessageCount() - 1; i >= 0; --i) {
			RichTextBlock message = this.match.getMessage(i);
			if (message instanceof TextRecord) {
				switch (((TextRecord)message).kind) {
					case 4:
						flashFrames = 16;
						
						try {
							flashImage = Image.createImage(ConnectionManager.getInstance().openResource("res:///res/four.png", null, null, false));
						} catch (Exception e) {
						}

						// Stop scanning at the most recent event.
						i = -1;
						break;
					case 6:
						flashFrames = 16;
						
						try {
							flashImage = Image.createImage(ConnectionManager.getInstance().openResource("res:///res/six.png", null, null, false));
						} catch (Exception e) {
						}

						// Stop scanning at the most recent event.
						i = -1;
						break;
					case 8:
						flashFrames = 16;
						
						try {
							flashImage = Image.createImage(ConnectionManager.getInstance().openResource("res:///res/out.png", null, null, false));
						} catch (Exception e) {
						}

						// Stop scanning at the most recent event.
						i = -1;
						break;
				}
			}
			
			// This runs only when a flash record was found. A record flashes once: if its id
			// matches the last one flashed, the flash is cancelled.
			if (i < 0) {
				if (flashRecordId != message.recordId) {
					flashRecordId = message.recordId;
				} else {
					flashFrames = 0;
					flashImage = null;
				}
			}
		}

		headerBlock = new RichTextBlock();
		// The width matches the 3-pixel margin on each side where the block is painted at x = 3.
		headerBlock.begin(getWidth() - 6);
		
		if (this.match.team1Logo != null) {
			headerBlock.addImage(this.match.team1Logo);
			headerBlock.advance(3);
			// 255 is 0x0000ff, blue.
			headerBlock.addText(this.match.team1Runs + "/" + this.match.team1Wickets, normalFont, 255, false);
			headerBlock.advance(8);
		} else if (this.match.team1 != null) {
			headerBlock.addText(this.match.team1 + " ", normalFont, 0x000000, false);
			headerBlock.addText(this.match.team1Runs + "/" + this.match.team1Wickets, normalFont, 255, false);
			headerBlock.advance(8);
		}
		
		if (this.match.team2Logo != null) {
			headerBlock.addImage(this.match.team2Logo);
			headerBlock.advance(3);
			headerBlock.addText(this.match.team2Runs + "/" + this.match.team2Wickets, normalFont, 0x444444, false);
		} else if (this.match.team2 != null) {
			headerBlock.addText(this.match.team2 + " ", normalFont, 0x000000, false);
			headerBlock.addText(this.match.team2Runs + "/" + this.match.team2Wickets, normalFont, 0x444444, false);
		}

		headerBlock.flushBreaks();

		StringBuffer buf = new StringBuffer();
		if (this.match.subtitle != null && this.match.subtitle.length() > 0) {
			buf.append(this.match.subtitle);
			buf.append(' ');
			buf.append(this.match.subtitleValue);
			// Four spaces separate the subtitle from the footer.
			buf.append("    ");
		}
		if (this.match.footer != null && this.match.footer.length() > 0) {
			buf.append(this.match.footer);
			buf.append(' ');
			buf.append(this.match.footerValue);
		}
		headerText = buf.toString();

		buf.delete(0, buf.length());
		for (int i = 0; i < this.match.getNoteCount(); i++) {
			buf.append(this.match.getNote(i));
			// The gap follows every note, including the last, so the looped copy in paint is kept
			// apart from the start.
			buf.append("         ");
		}
		commentaryText = buf.toString();

		repaint();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.
	 * Graphics)
	 */
	public void paint(Graphics g) {
		int w;
		int h;

		if (!isShown()) {
			return;
		}

		w = getWidth();
		h = getHeight();

        int top = 0;

		/* Picture banner */
		if (match != null && match.getPictureCount() > 0) {
			Image img = match.getPicture(pictureIndex);
			int iw = img.getWidth();
			int ih = img.getHeight();

            // The banner is the image height plus one pixel above and one below. The image is
            // drawn at y = 1.
            top += ih + 2;
			g.setColor(match.getPictureColor(pictureIndex));
			g.fillRect(0, 0, w, top);
			g.drawImage(img, (w - iw) / 2, 1, Graphics.TOP | Graphics.LEFT);
		}

		/* Top description and stats */
		if (match != null && headerBlock != null) {
			/* Fill area */
			g.setColor(0xfcfedf);
			g.fillRect(0, top, w, headerBlock.getHeight() + 4);

			// The view is chosen by tickCount % 3: 1 shows the team block, 2 the subtitle and
			// footer text, 0 the current label.
			if ((tickCount % 3) == 1) {
				headerBlock.paint(g, 3, top + 3);
			} else if ((tickCount % 3) == 2) {
				g.setColor(0x000000);
				smallFont.drawText(g, headerText, 3, top + 4);
            } else if (match.getLabelCount() > 0) {
            	g.setColor(match.getLabelColor(labelIndex));
            	String text = match.getLabel(labelIndex);
            	smallFont.drawText(g, text, 3, top + 4);
            } else {
            	// With no labels, the label view is skipped by moving straight on to view 1.
            	tickCount += 1;
            	headerBlock.paint(g, 3, top + 3);
            }

            top += headerBlock.getHeight();
		}

		/* Fill background */
		g.setColor(0x5b6060);
		g.fillRect(0, top, w, h - top);
		
		/* Commentary */
		int bottom = h;
		if (match != null && commentaryText != null && commentaryText.length() > 0) {
			g.setColor(0x5b6060);
			// The commentary strip is one small-font line plus 2 pixels, along the bottom.
			bottom = h - smallFont.getHeight() - 2;
			g.fillRect(2, bottom, w - 4, h - bottom);
			// The clip keeps the moving text inside the strip. It is reset after both copies are
			// drawn.
			g.setClip(2, bottom, w - 4, h - bottom);

			g.setColor(0x000000);
			// The black copy, 1 pixel down and right, is a drop shadow under the coloured text.
			smallFont.drawText(g, commentaryText, textX + 1, bottom + 1);
			g.setColor(0xd5fb02);
			smallFont.drawText(g, commentaryText, textX, bottom);

			int textW = smallFont.stringWidth(commentaryText);
			// When the text ends before the right edge, a second copy follows straight after it,
			// so the loop has no gap.
			if (textX + textW < getWidth()) {
				g.setColor(0x000000);
				smallFont.drawText(g, commentaryText, textX + textW + 1, bottom + 1);
				g.setColor(0xd5fb02);
				smallFont.drawText(g, commentaryText, textX + textW, bottom);
			}
			g.setClip(0, 0, w, h);
		}

		/* Interior panel */
		int x1 = 0, y1 = top + 2, x2 = w - 5 - 1, y2 = bottom - 4;
		
		// x2 leaves 6 pixels on the right for the 5-pixel scroll bar drawn at w - 5.
		g.setColor(0xf6f8d9);
		g.fillRect(x1, y1, x2 - x1, y2 - y1);

		// Top bevel.
		g.setColor(0x242626);
		g.drawLine(x1, y1, x2 - 1, y1);
		g.setColor(0x0c0c0c);
		g.drawLine(x1, y1 + 1, x2 - 1, y1 + 1);
		g.setColor(0xd1d3b9);
		g.drawLine(x1, y1 + 2, x2 - 1, y1 + 2);
		g.setColor(0xe0e2c5);
		g.drawLine(x1, y1 + 3, x2 - 1, y1 + 3);

		// Bottom bevel.
		g.setColor(0xeaebeb);
		g.drawLine(x1, y2 - 2, x2 - 1, y2 - 2);
		g.setColor(0xd7d8d8);
		g.drawLine(x1, y2 - 1, x2 - 1, y2 - 1);

		// Pad inside the border.
		x1 += 4;
		x2 -= 4;
		y1 += 5;
		y2 -= 3;

		// viewHeight is the padded inner height. The scroll methods use it from the last paint.
		viewHeight = y2 - y1;

		/* Scrollbar */
		pointerHandler.setLength(bottom - 2 - top - 5);
		pointerHandler.setVisibleSize(viewHeight);

		/* Overs */
		g.setClip(x1, y1, x2 - x1, y2 - y1);
		if (match != null) {
			int yOffset = scrollOffset;
			int count = 0;
			for (int i = match.getMessageCount() - 1; i >= 0; --i) {
				RichTextBlock over = match.getMessage(i);
				
				if (over instanceof TextRecord) {
					TextRecord rec = (TextRecord)over;
					if (!rec.isPending()) {
						// Layout is rebuilt on every paint for any record that is no longer
						// pending. The width leaves 2 pixels each side inside the padded panel.
						rec.begin(x2 - x1 - 4); /* Panel width */
						switch (rec.kind) {
							case 4:
								rec.addImage(fourIcon);
								break;
							case 6:
								rec.addImage(sixIcon);
								break;
							case 8:
								rec.addImage(outIcon);
								break;
							default:
								rec.addImage(ballIcon);
								break;
						}
						rec.advance(2);
			
						rec.addText(rec.over + "." + rec.ball + " ", textFont, 0x0000ff, false);
			
						/* The over contents */
						rec.addText(rec.text, headerFont, 0xa23d45, false);
						rec.endLine();
			
						rec.parseCommands((x2 - x1));
			
						/* Calculate the block size. */
						rec.flushBreaks();
					}
				} else if (!over.isPending()) {
					over.layout((x2 - 2) - (x1 + 2));
				}

				/* Check to see if the message is visible. */
				if (yOffset + over.getHeight() > 0 && yOffset < viewHeight) {
					// Odd-numbered rows get a darker band. The count includes header items, even
					// hidden ones.
					if ((count % 2) != 0 && !(over instanceof HeaderItem)) {
						g.setColor(0xd8d9b8);
						g.fillRect(x1 + 2, y1 + yOffset + 2, x2 - x1 - 4, over.getHeight());
					}
				
					/* Header items are drawn only when visible is 1 */
					if (!(over instanceof HeaderItem) || ((HeaderItem)over).visible == 1) {
						// selectedRow counts from the newest message. With 10 messages, row 2 is
						// index 7.
						if (over.ready && (match.getMessageCount() - 1 - selectedRow) == i) {
							/* Draw rounded rectangle */
							int rX = x1;
							int rY = y1 + yOffset;
							int rW = x2;
							int rH = rY + over.getHeight() + 4;
							g.setColor(196, 225, 242);
							g.fillRoundRect(rX, rY, rW - rX - 1, rH - rY, 4, 4);
							g.setColor(49, 106, 197);
							g.drawRoundRect(rX, rY, rW - rX - 1, rH - rY, 4, 4);
						}
				
						over.paint(g, x1 + 2, y1 + yOffset + 2);
					}
				}

				// Every message takes its height plus 6, visible or not. The scroll methods assume
				// the same spacing.
				yOffset += over.getHeight() + 6 /* Space for separator */;
				++count;
			}
			// This is the full stacked height, independent of the current scroll.
			contentHeight = yOffset - scrollOffset;
		}
		pointerHandler.setRange(contentHeight);
		pointerHandler.setPosition(-scrollOffset);
		
		g.setClip(0, 0, w, h);
		pointerHandler.setOrigin(w - 5, y1 - 5);
		pointerHandler.paint(g);

		/* Flash image */
		if (flashImage != null &&
			((flashFrames * 2 * 250) / 1000) % 2 != 0) {
			// Shown while (flashFrames / 2) is odd. Counting down from 16, frames 15 and 14 are
			// on, 13 and 12 off, and so on: two on, two off.
			g.drawImage(flashImage, ((getWidth() - flashImage.getWidth()) / 2),
				((getHeight() - flashImage.getHeight()) / 2),
				Graphics.TOP | Graphics.LEFT);
		}

		/* The "Loading" balloon. */
		if (loading) {
			int height = loadingFont.getHeight() + 4;
			String label = "Loading...";
			int width = loadingFont.stringWidth(label) + 8;

			g.setColor(0xffe79c);
			g.fillRoundRect(w - width - 4, 4, width, height, 8, 8);
			g.setColor(0xffc318);
			g.drawRoundRect(w - width - 4, 4, width, height, 8, 8);
			g.setColor(0xb55900);
			
			// loadingTicks rises on each load tick, so the dots cycle from none to three.
			switch (loadingTicks % 4) {
				case 0: label = "Loading"; break;
				case 1: label = "Loading."; break;
				case 2: label = "Loading.."; break;
				case 3: label = "Loading..."; break;
			}

			// The text starts 4 pixels inside the balloon, which begins at w - width - 4.
			loadingFont.drawText(g, label, w - width + 4 - 4, 6);

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Canvas#keyReleased(int)
	 */
	protected final void keyReleased(final int keyCode) {
		// Actions run on release, not on press.
		int action = ConnectionManager.translateKey(this, keyCode);
		switch (action) {
			case 1:
			case 3:
				scrollToPrevious();
	
				break;
			case 2:
			case 4:
				scrollToNext();
				break;
			case 5:
				openSelectedLink();
				break;
			case 20:
				openMatchLink();
				break;
		}
	}

	/**
	 * Scroll to previous.
	 */
	private final void scrollToPrevious() {
		// orig is restored whenever the selection cannot move.
		int orig = selectedRow;
		--selectedRow;
		
		/* Adjust the over selection to skip overs that are still being loaded. */
		while (selectedRow >= 0) {
			// Row 0 is the last message. Rows still loading are skipped.
			RichTextBlock over = match.getMessage(match.getMessageCount() - selectedRow - 1);
			if (over != null && !over.ready) {
				--selectedRow;
			} else {
				break;
			}
		}

		/* If scrolling up one line will move the scroll position out of bounds
		   then don't allow it. If scrolling up one line will move us past the selection
		   then allow it.
		 */
		if (selectedRow < 0) {
			// With no selectable row above, the selection stays and the view moves up half a
			// screen.
			selectedRow = orig;

			/* Allow scrolling for reading longer pieces of text. */
			scrollOffset += viewHeight / 2;
		} else {
			/* Try and put the whole message on screen */
			int pyOff = 0;
			int dH = 0;

			int cnt = match.getMessageCount();
			if (cnt > 0) {
				// pyOff ends as the top of the selected message in the content and dH as its
				// height plus 6. With heights 20 and 30 and selectedRow 1, pyOff = 26 and dH = 36.
				for (int i = 0; i <= selectedRow; ++i) {
					RichTextBlock over = match.getMessage(cnt - i - 1);
					dH = over.getHeight() + 6 /* Space for separator */;
					pyOff += dH;
				}
				pyOff -= dH;
			}

			if (scrollOffset + pyOff >= 0 &&
				scrollOffset + pyOff + dH < viewHeight) {
				// Allow the selection to move.
			} else if (scrollOffset + pyOff < 0 &&
				scrollOffset + pyOff + dH >= viewHeight) {
				// Allow the selection to move and scroll.
				scrollOffset += viewHeight / 2;
			} else if (scrollOffset + pyOff < 0 &&
				scrollOffset + pyOff + dH >= 0 &&
				scrollOffset + pyOff + dH < viewHeight) {
				// A message taller than the view is aligned by its bottom, 1 pixel inside the
				// view.
				if (dH > viewHeight) {				
					scrollOffset = -(pyOff + dH - viewHeight + 1);
				} else {
				    /* Place top of message at top of screen */
				    scrollOffset = -pyOff;
				}
			} else {
				// Allow scrolling only.
				selectedRow = orig;
				scrollOffset += viewHeight / 2;
			}
		}

		// Constrain scroll position to 0 aligned at top (we disallow white
		// space on bottom)
		if (scrollOffset > 0) {
			// The view never scrolls above the top of the content.
			scrollOffset = 0;
		}
		
		repaint();
	}

	/**
	 * Scroll to next.
	 */
	private final void scrollToNext() {
		int orig = selectedRow;
		++selectedRow;

		// Without a match there are no rows, so only the scroll step below applies.
		int cnt = match == null ? 0 : match.getMessageCount();

		/* Adjust the over selection to skip overs that are still being loaded. */
		while (selectedRow < cnt) {
			RichTextBlock over = match.getMessage(cnt - selectedRow - 1);
			if (over != null && !over.ready) {
				++selectedRow;
			} else {
				break;
			}
		}

		/* If scrolling up one line will move the scroll position out of bounds
		   then don't allow it. If scrolling up one line will move us past the selection
		   then allow it.
		 */
		if (selectedRow >= cnt) {
			// With no selectable row below, the selection stays and the view moves down half a
			// screen.
			selectedRow = orig;

			/* Allow scrolling for reading longer pieces of text. */
			scrollOffset -= viewHeight / 2;
		} else {
			/* Try and put the whole message on screen */
			int pyOff = 0;
			int dH = 0;

			if (cnt > 0) {
				for (int i = 0; i <= selectedRow; ++i) {
					RichTextBlock over = match.getMessage(cnt - i - 1);
					dH = over.getHeight() + 6 /* Space for separator */;
					pyOff += dH;
				}
				pyOff -= dH;
			}

			if (scrollOffset + pyOff >= 0 &&
				scrollOffset + pyOff + dH < viewHeight) {
				// Allow the selection to move.
			} else if (scrollOffset + pyOff < 0 &&
				scrollOffset + pyOff + dH >= viewHeight) {
				// Allow the selection to move and scroll.
				scrollOffset -= viewHeight / 2;
			} else if (scrollOffset + pyOff >= 0 &&
				scrollOffset + pyOff < viewHeight &&
				scrollOffset + pyOff + dH >= viewHeight) {
				if (dH > viewHeight) {				
					// A message taller than the view is aligned by its top.
					scrollOffset = -pyOff;
				} else {
				    /* Place bottom of message at bottom of screen */
				    scrollOffset = -(pyOff + dH - viewHeight + 1);
				}
			} else {
				// Allow scrolling only.
				selectedRow = orig;
				scrollOffset -= viewHeight / 2;
			}
		}

		// Constrain scroll position to stay within view area if possible (i.e.
		// avoid white space).
		if (-scrollOffset + viewHeight > contentHeight) {
			// contentHeight comes from the last paint. With a height of 500 and a view of 200,
			// scrollOffset stops at -300. Content shorter than the view stays at 0.
			if (contentHeight < viewHeight) {
				scrollOffset = 0;
			} else {
				scrollOffset = viewHeight - contentHeight;
			}
		}
		
		repaint();
	}

	/**
	 * Open the link associated with the currently selected over.
	 */
	private final void openSelectedLink() {
		// selectedRow -1 means nothing is selected.
		if (match != null && selectedRow >= 0) {
			RichTextBlock over = match.getMessage(match.getMessageCount() - 1 - selectedRow);
			if
			(over instanceof HeaderItem) {
				String url = ((HeaderItem)over).url;
				// Paths starting with "/" are made absolute before they are sent.
				if (url.startsWith("/")) {
					url = "http://cricket.example" + url;
				}
				sendAction(url);
			}
		}
	}

	/**
	 * Open the link associated with the match.
	 */
	private final void openMatchLink() {
		if (match != null &&
			match.matchLink != null) {
			sendAction(match.matchLink);
		}
	}
}
