package anubis.awt;

/**
 * Component that may hold others (desktop compatibility shim); children are not tracked.
 */
public class Container extends Component
{
}
