/*
 * Declares eleven accessors that each return a CheckableItem2; implementers decide which item each
 * one returns and what it means.
 */
package app.core;

public interface ActionProvider {
    CheckableItem2 getActionOne();

    CheckableItem2 getActionTwo();

    CheckableItem2 getActionThree();

    CheckableItem2 getActionFour();

    CheckableItem2 getActionFive();

    CheckableItem2 getActionSix();

    CheckableItem2 getActionSeven();

    CheckableItem2 getActionEight();

    CheckableItem2 getActionNine();

    CheckableItem2 getActionTen();

    CheckableItem2 getActionEleven();
}
