/**
 * Moves a turret's shot by a fixed speed each update in one of eight directions. When the distance
 * travelled reaches its lifetime, it spawns a Bomb at its tile and leaves the turret's list, and
 * the constructor alone puts it in that list.
 */
public class Projectile
{
    private Turret turret;

    public int x;
    public int y;
    private int speed;
    private int direction;
    private int blastRange;
    private int lifetime;
    private int age = 0;

    public Projectile(Turret turret, int x, int y, int speed, 
                      int dir, int lifetime, int blastRange)
    {
        this.turret = turret;
        this.x = x;
        this.y = y;
        direction = dir;
        this.lifetime = lifetime;
        this.blastRange = blastRange;
        this.speed = speed;
        // The projectile registers itself in the turret's bullet list on construction.
        turret.bullets.addElement(this);
    }

    public void update()
    {
        // 0 steps +y, 2 steps -x, 4 steps -y and 6 steps +x, with each odd value the diagonal
        // between its neighbours moving speed on both axes. Any other value leaves the shot where
        // it is.
        switch (direction)
        {
            case 0:
                y = y + speed;
                break;
            case 1:
                y = y + speed;
                x = x - speed;
                break;
            case 2:
                x = x - speed;
                break;
            case 3:
                y = y - speed;
                x = x - speed;
                break;
            case 4:
                y = y - speed;
                break;
            case 5:
                y = y - speed;
                x = x + speed;
                break;
            case 6:
                x = x + speed;
                break;
            case 7:
                y = y + speed;
                x = x + speed;
                break;
        }

        // lifetime is counted in 16-pixel tiles
        age += speed;
        // age grows by speed even on diagonals, so with speed 4, lifetime 3 and a tileWidth of 16
        // the shot ends on its 12th update, since 48 / 4 = 12.
        if (age >= lifetime * GameScreen.tileWidth)
        {
            new Bomb(x / GameScreen.tileWidth, y / GameScreen.tileHeight, blastRange);
            turret.bullets.removeElement(this);
        }
    }
}
