/**
 * When a target is set, draws it first, shifted by x and y times 95 divided by the negated quarter
 * of depthY, then draws itself on top.
 */
public class OffsetSprite
        extends PerspectiveSprite {
    PerspectiveSprite target = null;
    int x;
    int y;

    public void drawColumns(int scrollX, int originY, int depthX, int depthY) {
        if(this.target != null) {
            int offsetX = this.x * 95 / -(depthY / 4);
            int offsetY = this.y * 95 / -(depthY / 4);

            this.target.drawColumns(scrollX+offsetX, originY+offsetY, depthX, depthY);
        }
        super.drawColumns(scrollX, originY, depthX, depthY);
    }
}
