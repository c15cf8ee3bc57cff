import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;

class Cell
{

	// Formation of corners:
	private double centerX;			// Position of center
	private double centerY;			// Position of center
	private double velocityX;		// Movement of center
	private double velocityY;		// Movement of center
	private double[] offsetsX;		// Position of corners relative to center
	private double[] offsetsY;		// Position of corners relative to center
	private double[] stepsX;		// Movement of corners relative to center
	private double[] stepsY;		// Movement of corners relative to center

	// Color:
	private int red;				// Current color
	private int green;				// Current color
	private int blue;				// Current color
	private int targetRed;			// Target color
	private int targetGreen;		// Target color
	private int targetBlue;			// Target color

	private Polygon polygon;		// Triangle
	private int phase;				// 0: Filled triangle, 1: Outlined triangle, 2: Outlined triangle shrinking to its center


	// Create cell:
	protected Cell()
	{
		// Shared counter; loops stop after one pass while it is non-zero:
		int forcedInt = GameScreen.counter;

		// Set starting position and movement:
		this.centerX = 240.0;
		this.centerY = 270.0;
		this.velocityX = randomSpeed(0);
		this.velocityY = randomSpeed(0);

		// Create offset arrays:
		this.offsetsX = new double[3];
		this.offsetsY = new double[3];
		this.stepsX = new double[3];
		this.stepsY = new double[3];

		// Start all corners at center, each with its own movement speed:
		int i = 0;
		do {
			this.offsetsX[i] = this.offsetsY[i] = 0.0;
			this.stepsX[i] = randomStep(0);
			this.stepsY[i] = randomStep(0);
			i++;
		}
		while (i < 3 && forcedInt == 0);

		this.red = randomColorComponent();
		this.green = randomColorComponent();
		this.blue = randomColorComponent();
		randomizeTargets(); // Random target colors for each component

		this.phase = 0; // Start as a filled triangle
	}


	// Draw the cell and update it:
	protected boolean drawFrame(Graphics graphics)
	{
		// Shared counter; loops stop after one pass while it is non-zero:
		int forcedInt = GameScreen.counter;

		// Calculate most extreme positions:
		double neg_x = 45.0;				// Negative X
		double pos_x = -45.0;				// Positive X
		double neg_y = 45.0;				// Negative Y
		double pos_y = -45.0;				// Positive Y

		for (int i = 0 ; i < 3 ; i++)
		{
			if (this.phase < 2) // Phases 0 and 1: Keep the corners moving:
			{
				// Distance from center = Current distance + distance moved:
				this.offsetsX[i] += this.stepsX[i];
				this.offsetsY[i] += this.stepsY[i];

				// Check for bouncing off the borders:
				if (this.offsetsX[i] < -45.0)
				{
					this.stepsX[i] = randomStep(1);
				}
				if (this.offsetsX[i] > 45.0)
				{
					this.stepsX[i] = randomStep(-1);
				}
				if (this.offsetsY[i] < -45.0)
				{
					this.stepsY[i] = randomStep(1);
				}
				if  (this.offsetsY[i] > 45.0)
				{
					this.stepsY[i] = randomStep(-1);

					// Also pull the corner toward the center while the shared counter is non-zero:
					if (forcedInt != 0)
					{
						this.offsetsX[i] *= 0.9;
						this.offsetsY[i] *= 0.9;
					}
				}
			}
			else // Phase 2: Pull the corners toward the center:
			{
				this.offsetsX[i] *= 0.9;
				this.offsetsY[i] *= 0.9;
			}

			// Check if most extreme position:
			if (this.offsetsX[i] < neg_x)
			{
				neg_x = this.offsetsX[i];
			}
			if (this.offsetsX[i] > pos_x)
			{
				pos_x = this.offsetsX[i];
			}
			if (this.offsetsY[i] < neg_y)
			{
				neg_y = this.offsetsY[i];
			}
			if (this.offsetsY[i] > pos_y)
			{
				pos_y = this.offsetsY[i];
			}

			if (forcedInt != 0)
			{
				break;
			}
		}

		// Move center position:
		this.centerX += this.velocityX;
		this.centerY += this.velocityY;

		// Check for bouncing off the borders:
		if (this.centerX + neg_x < 0.0)
		{
			this.velocityX = randomSpeed(1);
		}
		if (this.centerX + pos_x >= 480.0)
		{
			this.velocityX = randomSpeed(-1);
		}
		if (this.centerY + neg_y < 0.0)
		{
			this.velocityY = randomSpeed(1);
		}
		if (this.centerY + pos_y >= 460.0)
		{
			this.velocityY = randomSpeed(-1);
		}

		// Move colors in direction of target color:
		if (this.red != this.targetRed)
		{
			this.red += this.red < this.targetRed ? 1 : -1;
		}
		if (this.green != this.targetGreen)
		{
			this.green += this.green < this.targetGreen ? 1 : -1;
		}
		if (this.blue != this.targetBlue)
		{
			this.blue += this.blue < this.targetBlue ? 1 : -1;
		}

		// If reached target color, randomize a new target color:
		if (this.red == this.targetRed && this.green == this.targetGreen && this.blue == this.targetBlue)
		{
			this.randomizeTargets();
		}

		// Draw cell:
		int[] x = new int[3];
		int[] y = new int[3];
		for (int i = 0 ; i < 3 ; i++)
		{
			x[i] = (int)(this.centerX + this.offsetsX[i] + 0.5);
			y[i] = (int)(this.centerY + this.offsetsY[i] + 0.5);

			if (forcedInt != 0)
			{
				break;
			}
		}
		this.polygon = new Polygon(x, y, 3); // Save triangle shape so it can be used for mouse picking

		// Fill:
		graphics.setColor(new Color(red, green, blue));
		if (this.phase == 0)
		{
			graphics.fillPolygon(this.polygon);

			if (forcedInt != 0)
			{
				graphics.drawPolygon(this.polygon);
			}
		}
		else
		{
			graphics.drawPolygon(this.polygon);
		}

		if (this.phase == 2)
		{
			// Check if all resting at center:
			boolean allAtCenter = true;
			for (int i = 0 ; i < 3 ; i++)
			{
				if ((this.offsetsX[i] < -0.02) || (this.offsetsX[i] > 0.02))
				{
					allAtCenter = false;
				}
				if ((this.offsetsY[i] < -0.02) || (this.offsetsY[i] > 0.02))
				{
					allAtCenter = false;
				}

				if (forcedInt != 0)
				{
					break;
				}
			}
			if (allAtCenter)
			{
				return false; // All corners have gathered at the center
			}
		}

		// Advance the shared counter:
		if (Sprite.drawCount != 0)
		{
			GameScreen.counter = ++forcedInt;
		}
		return true;
	}


	// Handle mouse click at coordinates:
	protected boolean handleClick(int x, int y)
	{
		// If still clickable and the point is inside the triangle:
		if (this.phase <= 1 && this.polygon.contains(x, y))
		{
			// Switch to next phase:
			this.phase++;
			return true;
		}
		return false;
	}


	// Random speed of the center:
	private static double randomSpeed(int fixedDirection)
	{
		return randomSign(fixedDirection) * randomBetween(0.5, 2.2);
	}


	// Random slow step between updates:
	private static double randomStep(int fixedDirection)
	{
		return randomSign(fixedDirection) * randomBetween(0.2, 0.5);
	}


	// Pick random or fixed sign:
	private static int randomSign(int fixedDirection)
	{
		if (fixedDirection != 0)
		{
			return fixedDirection;
		}
		return ((int)(Math.random() * 2.0)) * 2 - 1; // Random -1 or 1
	}


	// Random number between two values:
	private static double randomBetween(double low, double high)
	{
		return low + Math.random() * (high - low);
	}


	// Pick new random color targets:
	private void randomizeTargets()
	{
		this.targetRed = randomColorComponent();
		this.targetGreen = randomColorComponent();
		this.targetBlue = randomColorComponent();
	}


	// Random color component: a multiple of 64, capped at 255
	private static int randomColorComponent()
	{
		int value = (int)(Math.random() * 5.0) * 64;
		return (value > 255) ? 255 : value;
	}

}
