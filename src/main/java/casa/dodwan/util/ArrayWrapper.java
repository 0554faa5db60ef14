/*
 * Gives indexed access to an array kept by reference, so later changes to that array show through
 * get and size.
 */
package casa.dodwan.util;

public class ArrayWrapper<E>
{
    E e[];

    public ArrayWrapper(E[] tab)
    {
	e = tab;
    }

    public E get(int i)
    {
	return e[i];
    }

    public int size()
    {
	return e.length;
    }
}
