/*
 * Shifts and mirrors the lit dots of a 26 by 12 LED frame on a stage three times as wide and three
 * times as tall, so dots pushed past the visible area are kept and can be moved back. The
 * constructor copies the frame's enabled dots into the centre third of the stage and records the
 * frame's whole brightness. Callers then apply any sequence of moves and flips, each editing the
 * shared stage in place, and call getDotMatrix to read the centre window back out as a new dot
 * matrix.
 */
package kr.co.draledor.pops.util;

import android.graphics.Point;

import kr.co.draledor.pops.contents.LEDDot;
import kr.co.draledor.pops.contents.LEDFrame;

public class FrameMoveStage {
    private static final String TAG = "FrameMoveStage";

    // 프레임 크기의 3배 스테이지, 프레임은 가운데에 놓인다.
    private boolean[][] mStage;
    /**
     * The frame size is fixed here and not read from the frame; the constructor reads exactly 12
     * rows by 26 columns of the given dot matrix, so that matrix must be at least that large.
     */
    private int mFrameWidth = 26;
    private int mFrameHeight = 12;
    private int mStageWidth = mFrameWidth * 3;
    private int mStageHeight = mFrameHeight * 3;
    /**
     * Captured once in the constructor; every dot built by getDotMatrix gets this same brightness.
     */
    private int mBright;

    public FrameMoveStage(LEDFrame frame) {
        mStage = new boolean[mStageHeight][mStageWidth];

        for (int row = 0; row < mStageHeight; row++)
            for (int col = 0; col < mStageWidth; col++)
                mStage[row][col] = false;

        LEDDot[][] dotMatrix = frame.getDotMatrix();
        for (int row = 0; row < mFrameHeight; row++)
            for (int col = 0; col < mFrameWidth; col++) {
                if (dotMatrix[row][col].isEnabled()) {
                    // Offsetting by one frame height and one frame width puts frame cell (0,0) at
                    // stage cell (12,26), the top-left corner of the centre window.
                    mStage[mFrameHeight + row][mFrameWidth + col] = true;
                }
            }

        mBright = frame.getFrameWholeBrightness();
    }

    /**
     * Mirrors the whole stage, not just the frame; with 36 rows, row r swaps with row 35 - r, and
     * because the centre window is symmetric in the stage, a frame still in the centre flips in
     * place.
     */
    public void reverseVertical(){
        for (int col = 0; col < mStageWidth; col++)
            for (int row = 0; row < mStageHeight / 2; row++) {
                boolean temp = mStage[row][col];
                mStage[row][col] = mStage[mStageHeight - row - 1][col];
                mStage[mStageHeight - row - 1][col] = temp;
            }
    }

    public void reverseHorizontal(){
        for (int row = 0; row < mStageHeight; row++)
            for (int col = 0; col < mStageWidth / 2; col++) {
                boolean temp = mStage[row][col];
                mStage[row][col] = mStage[row][mStageWidth - col - 1];
                mStage[row][mStageWidth - col - 1] = temp;
            }
    }

    /**
     * Does nothing if any dot is in the top stage row, so no dot is ever dropped; a dot at frame
     * row 0 (stage row 12) can move up 12 times before the move is refused.
     */
    public void moveUp() {
        for (int col = 0; col < mStageWidth; col++) {
            if (mStage[0][col]) return;
        }

        for (int row = 0; row < mStageHeight - 1; row++)
            for (int col = 0; col < mStageWidth; col++)
                mStage[row][col] = mStage[row + 1][col];

        for (int col = 0; col < mStageWidth; col++)
            mStage[mStageHeight - 1][col] = false;
    }

    public void moveLeft() {
        for (int row = 0; row < mStageHeight; row++) {
            if (mStage[row][0]) return;
        }

        for (int col = 0; col < mStageWidth - 1; col++)
            for (int row = 0; row < mStageHeight; row++)
                mStage[row][col] = mStage[row][col + 1];

        for (int row = 0; row < mStageHeight; row++)
            mStage[row][mStageWidth - 1] = false;
    }

    public void moveDown() {
        for (int col = 0; col < mStageWidth; col++) {
            if (mStage[mStageHeight - 1][col]) return;
        }

        // Rows are copied from the bottom up so each row reads its upper neighbour before that
        // neighbour is overwritten; copying top down would repeat one row down the whole stage.
        for (int row = mStageHeight - 1; row > 0; row--)
            for (int col = 0; col < mStageWidth; col++)
                mStage[row][col] = mStage[row - 1][col];

        for (int col = 0; col < mStageWidth; col++)
            mStage[0][col] = false;
    }

    public void moveRight() {
        for (int row = 0; row < mStageHeight; row++) {
            if (mStage[row][mStageWidth - 1]) return;
        }

        for (int col = mStageWidth - 1; col > 0; col--)
            for (int row = 0; row < mStageHeight; row++)
                mStage[row][col] = mStage[row][col - 1];

        for (int row = 0; row < mStageHeight; row++)
            mStage[row][0] = false;
    }

    public LEDDot[][] getDotMatrix() {
        int rows = mFrameHeight;
        int cols = mFrameWidth;

        LEDDot[][] dotMatrix = new LEDDot[rows][cols];

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Only the centre window is read, so dots shifted outside it come back unlit here
                // while staying on the stage.
                boolean isValid = mStage[rows + row][cols + col];
                LEDDot dot = new LEDDot(isValid, false, new Point(col, row), mBright);
                dotMatrix[row][col] = dot;
            }
        }

        return dotMatrix;
    }
}
