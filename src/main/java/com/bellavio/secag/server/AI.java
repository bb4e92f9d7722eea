/*
 * Picks moves and secret guesses for a computer player. For each other player it keeps a running
 * per-agent evidence count. notifyMoveEvent and notifySafeEvent raise or lower these counts, and
 * getSecretPaperDecision turns them into weighted random guesses. makeMovement resets the shared
 * agents, movement and dice fields, then runs tryScoring, tryHurt, trySupport and moveWithRest in
 * that order. Each step spends whatever dice the earlier ones left and adds steps to the per-agent
 * movement array that is returned. The players map is rebuilt in onGameStarted and kept current by
 * onPlayerAdded and onPlayerRemoved.
 */
package com.bellavio.secag.server;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscLINQ;
import com.bellavio.ioengine.game.server.ChattingAI;
import com.bellavio.secag.Shared;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AI extends ChattingAI<SecAgPlayer, SecAgData>
{
    private final Log.Category Log = new Log.Category("AI");
    /**
     * Dev mode gates all per-move logging and the dbg chat command.
     */
    private boolean isDebug()
    {
        return getPlayer().getServer().Game.isDevmode();
    }

    /**
     * Evidence one other player has given, as one count per agent index; a higher count makes that
     * agent a likelier guess for the player in getAgentTip and raises its share in
     * getProbabilityForBeing.
     */
    private class PlayerEntry
    {
        final SecAgPlayer player;
        final long[] agentPoints;
        PlayerEntry(SecAgPlayer newPlayer)
        {
            player = newPlayer;
            // One slot per agent index, so every points array passed in later must have at least
            // this many entries.
            agentPoints = new long[getData().getAgents().length];
            Arrays.fill(agentPoints, 0);
        }

        /**
         * Share of this agent's squared, zero-floored count in the sum over all agents; counts 3,
         * 1, 0 give 9 / (9 + 1 + 0) = 0.9 for the first. When every count is zero or below, the
         * division is 0.0 / 0 and yields NaN.
         */
        public double getProbabilityForBeing(Agent a)
        {
            long allScore = 0;
            for (int i = 0; i < agentPoints.length; i++)
                allScore += getTotalAgentValue(i);
            return (double)getTotalAgentValue(a.Nr) / allScore;
        }

        /**
         * Tab-separated counts for the debug dump, with the AI's own agent in parentheses; that
         * slot stays 0 because addPoints never changes it.
         */
        public String getScoreString()
        {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < agentPoints.length; i++)
            {
                if (i > 0)
                    sb.append('\t');
                boolean isMine = i == getPlayer().getAgent().Nr;
                if (isMine)
                    sb.append('(');
                sb.append(agentPoints[i]);
                if (isMine)
                    sb.append(')');
            }
            return sb.toString();
        }

        /**
         * Skips the slot of the AI's own agent. Positive additions stop once a count reaches
         * 40000, but negative ones always apply, so the last positive addition can carry a count
         * past the cap and counts can drop below zero.
         */
        public void addPoints(int[] points)
        {
            for (int i = 0; i < agentPoints.length; i++)
            {
                if (i != getPlayer().getAgent().Nr)
                {
                    // positive points stop accumulating once the cap is reached
                    if ((agentPoints[i] < 40000L) || (points[i] < 0))
                        agentPoints[i] += points[i];
                }
            }
        }

        /**
         * Squares the count after flooring it at zero, so negative evidence only removes weight
         * and leads grow faster: counts 2 and 4 weigh 4 and 16.
         */
        private long getTotalAgentValue(int agent)
        {
            long clamped = Math.max(0, agentPoints[agent]);
            return clamped * clamped;
        }

        /**
         * Sum of squared counts, used to order players in getSecretPaperDecision; the compound
         * assignment narrows each long term back to int.
         */
        private int getTotal()
        {
            int total = 0;
            for (int i = 0; i < agentPoints.length; i++)
                total += getTotalAgentValue(i);
            return total;
        }

        /**
         * Draws one agent index for this player, weighted by squared count plus one so agents
         * without evidence keep a chance. The AI's own agent and every index already in tips get
         * weight zero. Example with own agent 0 and counts 0, 0, 3: weights are 0, 1, 10, so a
         * draw of 0 lands on index 1 and draws 1 to 10 land on index 2.
         */
        private int getAgentTip(int[] tips)
        {
            boolean[] used = new boolean[agentPoints.length];
            used[getPlayer().getAgent().Nr] = true;
            for (int i = 0; i < tips.length; i++)
            {
                if (tips[i] != -1)
                    used[tips[i]] = true;
            }
            long totalValue = 0;
            long[] values = new long[agentPoints.length];
            for (int i = 0; i < agentPoints.length; i++)
            {
                if (used[i])
                {
                    values[i] = 0;
                }
                else
                {
                    values[i] = getTotalAgentValue(i) + 1;
                    totalValue += values[i];
                }
            }
            // The loop returns the first index whose running weight passes the draw; the throw is
            // reached only when the draw is not below the total, as when every slot is excluded
            // and the total is zero.
            long random = Misc.getRandomLong(totalValue);
            for (int i = 0; i < values.length; i++)
            {
                random -= values[i];
                if (random < 0)
                    return i;
            }
            throw new RuntimeException("This really should not have happened");
        }
    }
    /**
     * Holds other players only; the AI's own player is kept out both at game start and when
     * players are added.
     */
    private final Map<SecAgPlayer, PlayerEntry> players = new HashMap<>();

    @Override
    protected void onGameStarted()
    {
        super.onGameStarted();
        // Cleared so entries from an earlier game, sized for its agent count, do not carry over.
        players.clear();
        final SecAgPlayer me = getPlayer();
        for (SecAgPlayer player : getData().enumerateConnectedPlayers(x -> x != me))
            players.put(player, new PlayerEntry(player));
    }

    @Override
    protected void onPlayerAdded(SecAgPlayer player)
    {
        if (player != getPlayer())
            players.put(player, new PlayerEntry(player));
    }
    @Override
    protected void onPlayerRemoved(SecAgPlayer player)
    {
        players.remove(player);
    }

    /**
     * Null for the AI itself or for a player without an entry, which makes both notify methods
     * ignore the event.
     */
    private PlayerEntry getOtherPlayer(SecAgPlayer player)
    {
        return ((player == getPlayer()) ? null : players.get(player));
    }
    /**
     * Adds per-agent points computed by the caller, unchanged; the array must cover every agent
     * index.
     */
    public void notifySafeEvent(SecAgPlayer player, int[] points)
    {
        PlayerEntry playerEntry = getOtherPlayer(player);
        if (playerEntry != null)
            playerEntry.addPoints(points);
    }

    /**
     * Rates how another player's move changed each agent's prospects and adds the result to that
     * player's counts. Starting from getPos, a move onto the ruin house costs 6, or 4 if the agent
     * was already there. A move to a better-scoring house earns twice the gain, and a move to a
     * worse house loses the difference but gets 3 back unless it ends on the ruin. Example: house
     * score 2 to 5 gives +6, and 5 to 2 off the ruin gives -3 + 3 = 0.
     */
    public void notifyMoveEvent(SecAgPlayer player, int[] results)
    {
        PlayerEntry playerEntry = getOtherPlayer(player);
        if (playerEntry == null)
            return;

        SecAgData data = getData();
        // Also refreshes the shared agents field that the movement code reads.
        agents = data.getAgents();

        int[] scores = new int[agents.length];
        for (int i = 0; i < results.length; i++)
        {
            int posStart = agents[i].getPos();
            int newPos = posStart + results[i];
            newPos %= Shared.NUM_HOUSES;
            int valStart = data.getHouseScore(posStart);
            int valNew = data.getHouseScore(newPos);
            if (newPos == Shared.HOUSE_RUIN)
            {
                if (posStart == Shared.HOUSE_RUIN)
                    scores[i] -= 4;
                else
                    scores[i] -= 6;
            }
            if (valNew > valStart)
            {

                scores[i] += (valNew - valStart) * 2;
            }
            else if (valNew < valStart)
            {
                scores[i] -= (valStart - valNew);
                if (newPos != Shared.HOUSE_RUIN)
                {
                    scores[i] += 3;
                }
            }
        }

        playerEntry.addPoints(scores);
    }

    /**
     * Appends path once plus times more, so a house scoring cVal - baseVal above the start house
     * is drawn that many times more often; a negative times adds only the single copy, and a
     * negative score adds nothing. Example: start score 2 and house score 5 give four copies.
     */
    private static void tryAddGoodMove(List<Integer> goodMoves, int score, int times, int path)
    {
        if (score < 0)
            return;
        goodMoves.add(path);
        for (int i = 0; i < times; i++)
            goodMoves.add(path);
    }
    // a ScoreSolution tells us who would be the safer if another agent ends that agent's movement at the safe house, if
    // there is a good amount of score to be gotten
    private class ScoreSolution
    {
        private Agent onSafe;
        private int pntsForSafe;
        private int pntsLeftover;
        private int maxScoreGain;
        private int maxScoreGainHouse;
        private boolean endsGame;
        private boolean selfSafer;
        private int[] possibleGoodMoves;
        private int[] estimatedProfits;
        private boolean acceptable = true;

        /**
         * Needs makeMovement to have set agents and dice, because pntsLeftover comes from the
         * shared dice. When another agent is the safer, our agent may use the leftover steps: the
         * loop scans houses 0 to pntsLeftover steps ahead, keeps the first highest score as
         * maxScoreGainHouse and collects weighted good moves. When our own agent is the safer, its
         * gain is the safe house score and no good moves are collected.
         */
        ScoreSolution(Agent safer, int points)
        {
            SecAgData data = getData();
            estimatedProfits = new int[agents.length];
            List<Integer> goodMoves = new ArrayList<>();
            selfSafer = false;
            endsGame = false;
            onSafe = safer;
            pntsForSafe = points;
            pntsLeftover = dice - pntsForSafe;

            final Agent agent = getPlayer().getAgent();
            if (safer != agent) // another agent is the safer
            {
                int startHouse = agent.getHouse();
                maxScoreGainHouse = startHouse;
                int val = data.getHouseScore(startHouse);
                int baseVal = val;
                tryAddGoodMove(goodMoves, val, 0, 0);
                for (int i = 0; i < pntsLeftover; i++)
                {
                    int cPos = (startHouse + i + 1) % Shared.NUM_HOUSES;
                    int cVal = data.getHouseScore(cPos);
                    tryAddGoodMove(goodMoves, cVal, cVal - baseVal, i + 1);
                    if (cVal > val)
                    {
                        maxScoreGainHouse = cPos;
                        val = cVal;
                    }
                }
                maxScoreGain = val;
            }
            else // our own agent is the safer
            {
                maxScoreGain = data.getHouseScore(data.getSafeHouse());
                maxScoreGainHouse = data.getSafeHouse();
                selfSafer = true;
            }
            // if we would end the game with this movement
            if (maxScoreGain + agent.getPoints() >= data.getLimit())
            {
                endsGame = true;
            }
            possibleGoodMoves = new int[goodMoves.size()];
            for(int i = 0; i < possibleGoodMoves.length; i++)
                possibleGoodMoves[i] = goodMoves.get(i);

            // population of estimated profits
            for (int i = 0; i < agents.length; i++)
            {
                Agent a = agents[i];
                if (a == safer)
                    estimatedProfits[i] = data.getHouseScore(data.getSafeHouse());
                else if (a == agent)
                    estimatedProfits[i] = maxScoreGain;
                else
                    estimatedProfits[i] = data.getHouseScore(agents[i].getHouse());

                // A solution is rejected at random when an agent we want to hurt would gain more
                // than us here, or would end more than 3 points ahead of our new total; our 10 + 4
                // = 14 against their 12 + 6 = 18 qualifies, since 18 > 17.
                if (shouldHurt(a))
                {
                    if ((estimatedProfits[i] > maxScoreGain) || ((a.getPoints() + estimatedProfits[i]) > (maxScoreGain + agent.getPoints() + 3)))
                    {
                        if (Misc.randomBool())
                            acceptable = false;
                    }
                }
            }
        }

        /**
         * Larger gains pass more often, because the gain must exceed a random number drawn with
         * bound 10; small gains are often declined.
         */
        public boolean randomYes()
        {
            if (maxScoreGain - Misc.getRandomInt(10) > 0)
                return true;

            return false;
        }

        public int getMaxScoreGain()
        {
            return maxScoreGain;
        }
    }
    /**
     * Never targets our own agent, one under 8 points or one more than 10 points behind us. It
     * always targets one more than 4 points ahead, and in between only when the opponents'
     * combined belief that a player holds it exceeds 0.5. With our 12 points, an agent on 17 is a
     * target, while one on 14 depends on the belief.
     */
    private boolean shouldHurt(Agent a)
    {
        Agent agent = getPlayer().getAgent();
        // do not hurt yourself
        if (a == agent)
            return false;

        // agents with few points are left alone
        int pnts = a.getPoints();
        if (pnts < 8)
            return false;

        // hurt agents that are well ahead of us
        int pointDif = pnts - agent.getPoints();
        if (pointDif < -10)
            return false;

        if (pointDif > 4)
            return true;

        if (getProbabilityForBeingADetectedPlayer(a) > 0.5)
            return true;

        return false;
    }
    /**
     * Sums every opponent's share for this agent, giving the expected number of opponents holding
     * it, which can exceed 1. A NaN share from empty evidence makes the sum NaN, which fails the
     * 0.5 test.
     */
    private double getProbabilityForBeingADetectedPlayer(Agent a)
    {
        Agent agent = getPlayer().getAgent();
        // do not consider yourself
        if (a == agent)
            return 1.0;

        return players.values().stream().mapToDouble(x -> x.getProbabilityForBeing(a)).sum();
    }

    /**
     * Sends the enemy onto the ruin house when the remaining dice allow. This replaces any
     * movement already planned for it and spends the steps. An enemy already on the ruin has path
     * 0 and succeeds at no cost.
     */
    private boolean tryToHurt(Agent enemy)
    {
        int needed = enemy.getPath(Shared.HOUSE_RUIN);
        if (needed <= dice)
        {
            if (isDebug())
                Log.info("Hurt: Agent " + enemy.Nr + ", cost: " + needed);
            movement[enemy.Nr] = needed;
            dice -= needed;
            return true;
        }
        return false;
    }

    /**
     * Appends every agent except ours, in index order.
     */
    private void addEnemies(List<Agent> list)
    {
        Agent agent = getPlayer().getAgent();
        int iC = agents.length;
        for (int i = 0; i < iC; i++)
        {
            Agent a = agents[i];
            if (a != agent)
                list.add(a);
        }
    }

    /**
     * Projects an enemy's points as its current points plus the score of the house path steps
     * ahead; the dice distribution in tryScoring steps the lowest projection forward.
     */
    private class AgentPoint
    {
        private Agent agent;
        private int path;
        private int value;
        AgentPoint(Agent agent)
        {
            this.agent = agent;
            this.path = 0;
            calc();
        }
        public void move()
        {
            path++;
            calc();
        }
        private void calc()
        {
            value = agent.getPoints() + getData().getHouseScore((agent.getHouse() + path) % Shared.NUM_HOUSES);
        }
        public int getValue()
        {
            return value;
        }
    }
    /**
     * Builds a ScoreSolution for every agent that can reach the safe house in 1 to dice steps; an
     * agent already there has path 0 and is skipped. Only the solution with the largest gain is
     * acted on, and only if that gain is positive and randomYes agrees.
     */
    private void tryScoring()
    {
        SecAgData data = getData();
        List<ScoreSolution> list = new ArrayList<>();
        for (int i = 0; i < agents.length; i++)
        {
            Agent a = agents[i];
            int p = a.getPath(data.getSafeHouse());
            if (p > 0 && p <= dice)
            {
                ScoreSolution ss = new ScoreSolution(a, p);
                if (ss.acceptable)
                    list.add(ss);
            }
        }

        // The sort is stable and ascending, so the last element has the largest gain and, among
        // ties, is the last agent scanned.
        list.sort(Comparator.comparingInt(ScoreSolution::getMaxScoreGain));
        if (!list.isEmpty())
        {
            if (isDebug())
                Log.info("Scoring: ScoreSolutions: " + list.size());
            ScoreSolution ss = list.get(list.size() - 1);
            if (ss.maxScoreGain > 0 && ss.randomYes())
            {
                if (isDebug())
                    Log.info("Scoring: MaxScoreGain: " + ss.maxScoreGain + " @ " + ss.maxScoreGainHouse);
                movement[ss.onSafe.Nr] += ss.onSafe.getPath(data.getSafeHouse());
                dice -= ss.onSafe.getPath(data.getSafeHouse());
                if (isDebug())
                    Log.info("Scoring: Safer " + ss.onSafe.Nr);
                if (ss.endsGame && isDebug())
                    Log.info("Scoring: !!! This will end the game !!!");
                // Our own agent moves extra only when another agent is the safer. If the game
                // would end it goes straight to the best house, otherwise to a weighted random
                // good move.
                if (!ss.selfSafer)
                {
                    Agent agent = getPlayer().getAgent();
                    if (ss.endsGame)
                    {
                        if (isDebug())
                            Log.info("Scoring: Scoring as many points as possible!");

                        movement[agent.Nr] += agent.getPath(ss.maxScoreGainHouse);
                        dice -= agent.getPath(ss.maxScoreGainHouse);
                    }
                    else
                    {
                        int possibleGoodMove = ss.possibleGoodMoves[Misc.getRandomInt(ss.possibleGoodMoves.length)];
                        movement[agent.Nr] += possibleGoodMove;
                        dice -= possibleGoodMove;
                        if (isDebug())
                            Log.info("Scoring: Movin' goodly: " + possibleGoodMove + " from " + ss.possibleGoodMoves.length);
                    }
                }
                List<Agent> enemies = new ArrayList<>();
                addEnemies(enemies);
                enemies.remove(ss.onSafe);
                // Sorted by points, highest first, so the strongest enemies are the first to claim
                // the remaining dice.
                enemies.sort(Comparator.comparingInt(x -> -x.getPoints())); // try hurting mostly better agents
                int iC = enemies.size();
                for (int i = 0; i < iC; i++)
                {
                    Agent e = enemies.get(i);
                    if (shouldHurt(e))
                    {
                        if (isDebug())
                            Log.info("Scoring: Try hurting agent " + e.Nr);
                        if (tryToHurt(e))
                        {
                            // Removing the hurt enemy and stepping i and iC back keeps the loop on
                            // the element that slid into this index.
                            enemies.remove(e);
                            i--;
                            iC--;
                        }
                    }
                }
                // Rebuilt so enemies just sent to the ruin are listed again; the ruin check below
                // then keeps them where they are.
                enemies.clear();
                addEnemies(enemies);
                enemies.remove(ss.onSafe);

                // distribute dice to go to places where least danger is seen, if any dice is left
                List<AgentPoint> agentPoints = new ArrayList<>();
                for (int i = 0; i < enemies.size(); i++)
                {
                    Agent en = enemies.get(i);
                    // agents that will end on house 11 stay there
                    if ((en.getHouse() + movement[en.Nr]) % Shared.NUM_HOUSES == Shared.HOUSE_RUIN)
                        continue;
                    AgentPoint enPoint = new AgentPoint(en);
                    // Starts from the steps already planned, so the projection reflects where the
                    // enemy will stand.
                    enPoint.path = movement[en.Nr];
                    enPoint.calc();
                    agentPoints.add(enPoint);
                }

                if (isDebug())
                    Log.info("Dice remaining: " + dice);
                // Each remaining die moves one step for the enemy with the lowest projected total,
                // re-sorting after every step; with projections 7 and 9, the dice go to the first
                // until its projection rises above 9.
                while (dice > 0 && !agentPoints.isEmpty())
                {
                    agentPoints.sort(Comparator.comparingInt(AgentPoint::getValue));
                    AgentPoint ap = agentPoints.get(0);
                    Agent e = ap.agent;
                    movement[e.Nr]++;
                    ap.move();
                    dice--;
                    if (isDebug())
                        Log.info("Least dangerous is " + e.Nr + " @ " + e.getHouse() + " - " + ap.getValue() + " - " + ap.path);
                }
            }
        }
    }

    /**
     * True only when a is at least 5 houses short of the safe house, provided another agent
     * exists, and the dice cover one step past it; being 6 houses short with 7 dice left gives
     * true.
     */
    private boolean shouldMovePastSafe(Agent a)
    {
        int safe = getData().getSafeHouse();
        for (int i = 0; i < agents.length; i++)
        {
            if (agents[i] != a)
            {
                if (a.getPath(safe) < 5)
                    return false;
            }
        }
        if (a.getPath(safe) + 1 <= dice)
            return true;

        return false;
    }
    /**
     * An agent already on the ruin house (way 0) qualifies only if it can be moved past the safe
     * house.
     */
    private boolean couldHurt(Agent a)
    {
        // use agent only if you can come far enough
        int way = a.getPath(Shared.HOUSE_RUIN);
        if (way != 0 && way <= dice)
            return true;

        if (shouldMovePastSafe(a))
            return true;

        return false;
    }

    /**
     * Pairs an agent with a selection weight: its points plus 1 when hurting, or our lead over it
     * when supporting. getValue negates the weight so ascending sorts list heavy weights first.
     */
    private class MoveAgent
    {
        private Agent thisAgent;
        private int likely;
        MoveAgent(Agent a, boolean hurt)
        {
            thisAgent = a;
            if (hurt)
                likely = a.getPoints() + 1; // more points -> more desire to hurt them
            else
                likely = getPlayer().getAgent().getPoints() - a.getPoints();
        }
        public int getValue()
        {
            return -likely;
        }
    }

    /**
     * Candidates are enemies with at least our points that can be reached and should be hurt. The
     * pick walks the list, subtracting weights from v, so an agent on 19 points (weight 20) is
     * twice as likely as one on 9 (weight 10).
     */
    private void tryHurt()
    {
        if (dice == 0)
            return;
        List<MoveAgent> enemyAgents = new ArrayList<>();
        int iC = agents.length;
        int total = 0;
        Agent agent = getPlayer().getAgent();
        for (int i = 0; i < iC; i++)
        {
            Agent a = agents[i];
            if (a != agent)
            {
                if (a.getPoints() >= agent.getPoints() && couldHurt(a) && shouldHurt(a))
                {
                    MoveAgent ea = new MoveAgent(a, true);
                    enemyAgents.add(ea);
                    total += ea.likely;
                }
            }
        }
        if (isDebug())
            Log.info("Hurting: Agents: " + enemyAgents.size() + ((!enemyAgents.isEmpty())?" (" + enemyAgents.stream().map(x -> Integer.toString(x.thisAgent.Nr)).collect(Collectors.joining(",")) + ")":""));

        iC = enemyAgents.size();
        enemyAgents.sort(Comparator.comparingInt(MoveAgent::getValue));
        if (iC > 0 && !Misc.randomBool(5))      // sometimes nobody is hurt at all; otherwise pick one weighted by likeliness
        {
            int v = Misc.getRandomInt(total);
            for (int i = 0; i < iC; i++)
            {
                MoveAgent ea = enemyAgents.get(i);
                if (v < ea.likely)
                {
                    hurt(ea.thisAgent);
                    return;
                }
                v -= ea.likely;
            }
        }
    }
    /**
     * Prefers the ruin; otherwise the agent goes one house beyond the safe house. If neither
     * applies, nothing moves and the dice stay for later steps.
     */
    private void hurt(Agent a)
    {
        // try to hurt first
        if (tryToHurt(a))
            return;
        // consider moving past the safe as a safer
        if (shouldMovePastSafe(a))
        {
            SecAgData data = getData();
            if (isDebug())
                Log.info("Hurt: Agent " + a.Nr + ", past safe, needed: " + (a.getPath(data.getSafeHouse()) + 1));
            movement[a.Nr] = a.getPath(data.getSafeHouse()) + 1;
            dice -= movement[a.Nr];
            return;
        }
    }

    /**
     * Candidates are agents behind us that are not targets. Each is weighted by our lead over it,
     * so the one furthest behind is likeliest, and the pick mirrors tryHurt.
     */
    private void trySupport()
    {
        if (dice == 0)
            return;
        List<MoveAgent> noobAgents = new ArrayList<>();
        int iC = agents.length;
        int total = 0;
        Agent agent = getPlayer().getAgent();
        for (int i = 0; i < iC; i++)
        {
            Agent a = agents[i];
            if (a != agent)
            {
                if (a.getPoints() < agent.getPoints() && !shouldHurt(a))
                {
                    MoveAgent sa = new MoveAgent(a, false);
                    noobAgents.add(sa);
                    total += sa.likely;
                }
            }
        }
        if (isDebug())
            Log.info("Supporting: Agents: " + noobAgents.size());

        iC = noobAgents.size();
        noobAgents.sort(Comparator.comparingInt(MoveAgent::getValue));
        if (iC == 0 && !Misc.randomBool(5)) // without candidates, supporting yourself is left to chance
            return;
        if (iC == 0 || Misc.randomBool(4)) // support our own agent instead of another one
        {
            support(agent);
            return;
        }
        int v = Misc.getRandomInt(total);
        for (int i = 0; i < iC; i++)
        {
            MoveAgent sa = noobAgents.get(i);
            if (v < sa.likely)
            {
                support(sa.thisAgent);
                return;
            }
            v -= sa.likely;
        }
    }

    /**
     * Draws a random step count from the remaining dice, plus one, but stops before entering the
     * ruin house. One house before the ruin, no step is taken and the dice stay unspent.
     */
    private void support(Agent a)
    {
        int use = Misc.getRandomInt(dice) + 1;
        int used = use;
        int house = a.getHouse();
        while (use > 0)
        {
            house++;
            house %= Shared.NUM_HOUSES;
            if (house == Shared.HOUSE_RUIN)
                break;
            movement[a.Nr]++;
            use--;
            dice--;
        }
        if (isDebug())
            Log.info("Support: Agent " + a.Nr + " | Used: " + (used - use) + " | Had: " + used);
    }

    /**
     * Hands every remaining die, one step at a time, to a random agent not listed in notAgents. If
     * all are excluded, one random agent other than ours takes them all.
     */
    private void moveWithRest(Agent... notAgents)
    {
        // if dice is still non zero, consider moving agents with no interest in particular about where to go
        if (isDebug())
            Log.info("Moving randomly with " + dice + "...");

        List<Agent> restAgents = new ArrayList<>();
        List<Agent> notMyAgents = new ArrayList<>();
        // restAgents includes our own agent, so with no exclusions, as in makeMovement, any agent
        // can receive steps.
        Collections.addAll(restAgents, agents);
        Collections.addAll(notMyAgents, agents);
        notMyAgents.remove(getPlayer().getAgent());
        for (int i = 0; i < notAgents.length; i++)
        {
            restAgents.remove(notAgents[i]);
        }
        if (restAgents.isEmpty())
        {
            restAgents.add(Misc.getRandom(notMyAgents));
        }

        while (dice > 0)
        {
            dice--;
            movement[Misc.getRandom(restAgents).Nr]++;
        }
    }

    private final List<Agent> movedAgents = new ArrayList<>();
    /**
     * Dice still to assign during makeMovement; each helper subtracts the steps it plans.
     */
    private int dice;

    private Agent[] agents;
    /**
     * Steps planned per agent index, returned by makeMovement.
     */
    private int[] movement;
    /**
     * Sets agents, movement and dice before the helpers read them, and returns a new array indexed
     * by agent number each turn.
     */
    public int[] makeMovement()
    {
        SecAgData data = getData();

        agents = data.getAgents();
        movement = new int[agents.length];

        movedAgents.clear();
        dice = data.getDice();

        if (isDebug())
        {
            SecAgPlayer player = getPlayer();
            Log.info("------------\nNOW MOVING: " + player.getNr() + ": " + player.getName() + " | Agent: " + player.getAgent().Nr + " | Rolled: " + dice);
        }

        tryScoring();
        tryHurt();
        trySupport();
        moveWithRest();

        if (isDebug())
        {
            StringBuilder strMove = new StringBuilder();
            strMove.append("We move: ");
            for (int i = 0; i < movement.length; i++)
            {
                strMove.append(movement[i]);
                strMove.append(' ');
            }
            Log.info(strMove.toString());
        }

        return movement;
    }
    /**
     * Returns one guessed agent per player number, or -1 for player numbers without an entry, such
     * as the AI itself. Players with the largest total evidence guess first, so they get their
     * likeliest agent before weaker guesses can take it, and no two guesses repeat.
     */
    public int[] getSecretPaperDecision()
    {
        int[] tips = new int[getData().getMaxPlayers()];
        Arrays.fill(tips, -1);

        final SecAgPlayer me = getPlayer();

        for (PlayerEntry p : MiscLINQ.iter(players.values().stream().sorted(Comparator.comparingInt(x -> -x.getTotal()))))
        {
            if (p.player == me)
                continue;
            tips[p.player.getNr()] = p.getAgentTip(tips);
        }

        if (isDebug())
        {
            Log.info("--------------------------------------");
            Log.info("SecPap decision for AI " + me.getNr() + " (" + me.getName() + ")");
            for (int i = 0; i < tips.length; i++)
                Log.info("Player " + i + ": " + tips[i]);
        }

        return tips;
    }
    /**
     * Logs every tracked player's counts regardless of dev mode; in dev mode it is also reached
     * through the dbg chat message.
     */
    public void outputScores()
    {
        SecAgPlayer player = getPlayer();

        Log.info("--------------------------------------");
        Log.info("Scores for AI " + player.getNr() + " (" + player.getName() + ")");

        for (PlayerEntry playerEntry : players.values())
            Log.info("" + Misc.padRight(playerEntry.player.getName(), 16, ' ') + ": " + playerEntry.getScoreString());
    }

    public int getSafePlacement()
    {
        return getData().getRandomPlaceForSafe();
    }

    @Override
    protected void onChatMessage(SecAgPlayer sender, String msg)
    {
        // In dev mode, the dbg message is consumed here and is not passed on to the base class.
        if (isDebug() && (msg.equals("dbg"))){
            outputScores();
            return;
        }
        super.onChatMessage(sender, msg);
    }

    /**
     * Appends twenty fixed first names to the caller's list without clearing it.
     */
    public static void fillNames(List<String> randomNames)
    {
        randomNames.add("John");
        randomNames.add("Andrew");
        randomNames.add("Gerald");
        randomNames.add("Bertram");
        randomNames.add("Quentin");
        randomNames.add("Norbert");
        randomNames.add("Henry");
        randomNames.add("Marcus");
        randomNames.add("Peter");
        randomNames.add("Ivan");
        randomNames.add("Maria");
        randomNames.add("Catherine");
        randomNames.add("Jenny");
        randomNames.add("Kimberley");
        randomNames.add("Nicola");
        randomNames.add("Sarah");
        randomNames.add("Lena");
        randomNames.add("Doris");
        randomNames.add("Veronica");
        randomNames.add("Lindy");
    }

}
