// Stand-in for the Nokia UI API type of this name, written from its callers in this game,
// not from the vendor's code. Only fillPolygon is provided. MIDP Graphics has no alpha,
// so the colour's alpha byte is ignored and the polygon is filled in its RGB part.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Fills the polygon (xPoints[i] + xOffset, yPoints[i] + yOffset), i < nPoints, by the
     * even-odd rule: a pixel is filled when its centre lies inside. Works for any simple
     * polygon, convex or not.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset,
                            int nPoints, int argbColor) {
        if (nPoints < 3) {
            return;
        }
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            minY = Math.min(minY, yPoints[i] + yOffset);
            maxY = Math.max(maxY, yPoints[i] + yOffset);
        }
        int oldColor = g.getColor();
        g.setColor(argbColor & 0xFFFFFF);
        double[] xs = new double[nPoints];
        for (int y = minY; y < maxY; y++) {
            double cy = y + 0.5;
            int n = 0;
            for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                double y0 = yPoints[j] + yOffset, y1 = yPoints[i] + yOffset;
                if ((y0 <= cy) != (y1 <= cy)) {
                    double x0 = xPoints[j] + xOffset, x1 = xPoints[i] + xOffset;
                    xs[n++] = x0 + (cy - y0) * (x1 - x0) / (y1 - y0);
                }
            }
            java.util.Arrays.sort(xs, 0, n);
            for (int k = 0; k + 1 < n; k += 2) {
                // pixels whose centre x + 0.5 lies in [xs[k], xs[k + 1])
                int left = (int) Math.ceil(xs[k] - 0.5);
                int right = (int) Math.ceil(xs[k + 1] - 0.5);
                if (right > left) {
                    g.fillRect(left, y, right - left, 1);
                }
            }
        }
        g.setColor(oldColor);
    }
}
