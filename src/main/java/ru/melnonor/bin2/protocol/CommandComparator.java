/*
 * Orders commands by timestamp, except that a command from source address -3 sorts after one from
 * any other address. For example, source -3 at ts 5 against source 1 at ts 10 gives 1.
 */
package ru.melnonor.bin2.protocol;

import java.util.Comparator;

import ru.melnonor.bin2.commands.BaseCommand;

public class CommandComparator implements Comparator<BaseCommand> {
    @Override
    public int compare(BaseCommand o1, BaseCommand o2) {
        if (o1.getSrcAddress() == o2.getSrcAddress())
            return Long.compare(o1.getTs(), o2.getTs());

        if (o1.getSrcAddress() == -3)
            return 1;

        if (o2.getSrcAddress() == -3)
            return -1;

        return Long.compare(o1.getTs(), o2.getTs());
    }
}
