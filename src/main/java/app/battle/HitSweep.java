/*
 * Finds entities along a ray and keeps a cycling current target. sweep tests each active shape
 * group's sprites with Geometry3D.checkHit and records the nearest hit of any kind. It links
 * non-collidable hits into a distance-ordered list built from eight preallocated nodes, then
 * closes that list into a ring. head holds the current target: it stays on the same entity across
 * sweeps when that entity is hit again, and popHit steps it around the ring. reset must run once
 * before sweep, since it creates the eight nodes that resetNodes clears.
 */
package app.battle;

import com.jblend.graphics.j3d.Vector3D;

public final class HitSweep
{
    /**
     * head is a separate node, not one of the eight, so it survives resetNodes between sweeps.
     */
    private HitNode head = new HitNode();
    private HitNode[] nodes = new HitNode[8];
    private HitNode nearest = new HitNode();
    /**
     * One-element out array that checkHit fills with a hit's distance.
     */
    int[] hitDistances = new int[1];

    private void resetNodes()
    {
        int i = 0;

        while (true)
        {
            if (i < 8)
            {
                nodes[i].hit = null;
                nodes[i].distance = 0;
                nodes[i].next = null;
                ++i;
                continue;
            }

            nearest.hit = null;
            nearest.distance = 0;
            return;
        }
    }

    public final void reset()
    {
        head.hit = null;
        head.distance = 0;
        head.next = null;

        for (int i = 0; i < 8; ++i)
        {
            nodes[i] = new HitNode();
        }

        resetNodes();
    }

    public final Entity getFirstHit()
    {
        return head.hit;
    }

    public final Entity getClosestHit()
    {
        return nearest.hit;
    }

    public final boolean sweep(ShapeGroup group, Vector3D origin, Vector3D direction, int minDistance, int maxDistance, int horizontalLimit, int verticalLimit)
    {
        try
        {
            this.resetNodes();
            int count = 0;
            HitNode first = null;
            HitNode last = null;
            boolean targetChanged = true;

            for (int g = 0; g < group.shapes.length; ++g)
            {
                if (group.shapes[g].active)
                {
                    // Once eight hits are listed, count < 8 stops this loop for every later
                    // sprite, so the nearest hit is no longer updated either.
                    for (int s = 0; s < group.shapes[g].sprites.length && count < 8; ++s)
                    {
                        Entity entity = group.shapes[g].sprites[s].texture;
                        if (Geometry3D.checkHit(hitDistances, origin, direction, entity, minDistance, maxDistance, horizontalLimit, verticalLimit))
                        {
                            // Nearest tracking includes collidable entities, while only
                            // non-collidable ones enter the list.
                            if (nearest.hit == null || hitDistances[0] < nearest.distance)
                            {
                                nearest.hit = entity;
                                nearest.distance = hitDistances[0];
                            }

                            if (!entity.isCollidable())
                            {
                                // insert into the list of hits ordered by distance
                                HitNode node;
                                if (first != null)
                                {
                                    node = first;
                                    HitNode prev = null;

                                    while (true)
                                    {
                                        if (node == null)
                                        {
                                            HitNode tail;
                                            (tail = nodes[count]).hit = entity;
                                            tail.distance = hitDistances[0];
                                            if (prev != null)
                                            {
                                                prev.next = tail;
                                            }

                                            last = tail;
                                            break;
                                        }

                                        // Equal distances move past the existing node, so ties
                                        // keep scan order; hits at 30, 10 and 20 end up linked 10,
                                        // 20, 30.
                                        if (hitDistances[0] >= node.distance)
                                        {
                                            prev = node;
                                            node = node.next;
                                            continue;
                                        }

                                        HitNode following = node;
                                        node = nodes[count];
                                        if (prev == null)
                                        {
                                            first = node;
                                        }
                                        else
                                        {
                                            prev.next = node;
                                        }

                                        node.hit = entity;
                                        node.distance = hitDistances[0];
                                        node.next = following;
                                        break;
                                    }
                                }
                                else
                                {
                                    // The first listed hit starts the list in nodes[0], as both
                                    // first and last.
                                    nodes[0].hit = entity;
                                    nodes[0].distance = hitDistances[0];
                                    node = nodes[0];
                                    last = nodes[0];
                                    first = node;
                                }

                                ++count;
                            }
                        }
                    }
                }
            }

            if (first != null)
            {
                // close the list into a ring so the targets can be cycled
                if (last != null)
                {
                    last.next = first;
                }

                int i;
                // Searches this sweep's hits for the current target by identity. If it is found,
                // head keeps it, its next points into the fresh ring, and the result is false.
                for (i = 0; i < count; ++i)
                {
                    if (nodes[i].hit == head.hit)
                    {
                        head.next = nodes[i].next;
                        targetChanged = false;
                        break;
                    }
                }

                // When the previous target was not hit again, or there was none, head moves to the
                // nearest listed hit and the result is true.
                if (i == count)
                {
                    head.hit = null;
                    head.distance = 0;
                    head.next = null;
                    head.hit = first.hit;
                    head.next = first.next;
                }
            }
            else
            {
                // With no listed hits the target is cleared, and the result stays true.
                head.hit = null;
                head.distance = 0;
                head.next = null;
            }

            return targetChanged;
        }
        catch (Exception e)
        {
            return true;
        }
    }

    /**
     * Moves head to the next hit in the ring. Returns true only when that is a different entity; a
     * ring of one, or no target, returns false.
     */
    public final boolean popHit()
    {
        if (head.hit != null)
        {
            Entity previous = head.hit;
            head.hit = head.next.hit;
            head.next = head.next.next;
            if (previous != head.hit)
            {
                return true;
            }
        }

        return false;
    }
}
