/**
 * Tracks at most one purchase at a time. start refuses an unregistered user by showing the
 * registration message and returning false; otherwise it replaces any current ProductBuyer with a
 * new one for i and the listener and returns true. isActive reports whether a purchase is held,
 * and clear drops it.
 */
public class MembershipManager
{
    private ClientContext context;
    private ProductBuyer current;

/* ----- constructor ----- */

    protected MembershipManager(ClientContext context)
    {
        this.context = context;
    }

/* ----- public methods ----- */

    public boolean start(int i, AnswerListener answerlistener)
    {
        if (!context.server.isRegistered()) {
            context.game.showRegisterMessage();
            return false;
        } else {
            current = new ProductBuyer(context, i, answerlistener);
            return true;
        }
    }

    public boolean isActive()
    {
        return current != null;
    }

    protected void clear()
    {
        current = null;
    }
}
