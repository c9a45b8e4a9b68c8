package com.dalvevel.util.common;

/**
 * Helper object for grouping types together
 * 
 * @param <Left>
 * @param <Right>
 */
public class Pair<Left, Right>
{  
    private final Left left_;
    private final Right right_;

    /**
     * Either side may be null, and neither can be reassigned after construction.
     */
    public Pair( Left l, Right r )
    {
        left_ = l;
        right_ = r;
    }

    public Left left()
    {
        return left_;
    }

    public Right right()
    {
        return right_;
    }
}
