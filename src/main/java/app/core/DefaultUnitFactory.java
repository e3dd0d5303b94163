/*
 * Supplies unit factories: the base class returns UnitFactory.defaultFactory(), while the shared
 * DEFAULT instance returns UnitFactories.UNIT_RESOLVER instead.
 */
package app.core;

import java.io.Serializable;

public abstract class DefaultUnitFactory extends FactoryProvider implements Serializable
{
    public static final DefaultUnitFactory DEFAULT = new DefaultUnitFactory()
    {
        @Override
        public final UnitFactory createFactory()
        {
            return UnitFactories.UNIT_RESOLVER;
        }
    };

    public DefaultUnitFactory()
    {
    }

    @Override
    public UnitFactory createFactory()
    {
        return UnitFactory.defaultFactory();
    }
}
